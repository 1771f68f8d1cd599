/*
 * Marks a type with the mapper names to scan and a class providing a DataSource through
 * javax.inject.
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
public @interface Mybatis {

    String[] scanMapper();

    Class<? extends Provider<DataSource>> provider();

}
