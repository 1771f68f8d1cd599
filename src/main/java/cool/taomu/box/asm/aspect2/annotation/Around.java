/*
 * Marks a method with a required list of classes, kept at run time so reflection can read it.
 */
package cool.taomu.box.asm.aspect2.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注释置于方法上
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Around {
    Class<?>[] value();
}
