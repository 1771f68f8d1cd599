/*
 * Runtime-visible type annotation whose value TaomuServiceLoader uses as the lookup name instead
 * of the class name.
 */
package cool.taomu.box.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Alias {
    String value();
}
