/*
 * Describes one binding for a type, with Void.class, the empty string and Scope.None as the "not
 * set" defaults. Because it is repeatable, several uses on a type are collected into Binders.
 */
package cool.taomu.box.ioc.ann;

import cool.taomu.box.ioc.entity.Scope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Binders.class)
public @interface Binder {

    Class<?> bind() default Void.class;

    String named() default "";

    Class<?> to() default Void.class;

    String value() default "";
    
    boolean provider() default false;

    Scope in() default Scope.None;

}
