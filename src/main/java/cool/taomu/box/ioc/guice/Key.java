/*
 * Builds Guice keys of type Object distinguished only by the given annotation instance.
 */
package cool.taomu.box.ioc.guice;

import java.lang.annotation.Annotation;

public class Key<T> extends com.google.inject.Key<T> {
	
	public static com.google.inject.Key<Object> get(Annotation ann) {
		return com.google.inject.Key.get(Object.class, ann);
	}
}
