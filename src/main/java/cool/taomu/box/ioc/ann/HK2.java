/*
 * Holds an array of Binders for a type, but Binders does not name it as its container.
 */
package cool.taomu.box.ioc.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HK2 {
	
	Binders[] value();

}
