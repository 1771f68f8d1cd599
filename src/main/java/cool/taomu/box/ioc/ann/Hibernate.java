/*
 * Marks a type with a jpaUnit name, a class providing a DataSource through javax.inject, and
 * optional extra classes, empty by default.
 */
package cool.taomu.box.ioc.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Provider;
import javax.sql.DataSource;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Hibernate {

    String jpaUnit();

    Class<? extends Provider<DataSource>> provider();

    Class<?>[] addFinders() default {};

}
