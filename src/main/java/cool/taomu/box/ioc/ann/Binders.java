/*
 * Groups Binder entries with properties, module classes to install and dependence names. It is
 * itself repeatable, so several uses are collected into Guice.
 */
package cool.taomu.box.ioc.ann;

import com.google.inject.Module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Guice.class)
public @interface Binders {

	Binder [] value() default {};
	
	String properties() default "";
	
	Class<? extends Module>[] installs() default {};
	
	String[] dependence() default {};

}
