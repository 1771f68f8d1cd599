/*
 * Collects several Binders uses on one type, since Binders names it as its container.
 */
package cool.taomu.box.ioc.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Guice {

	Binders[] value();

}
