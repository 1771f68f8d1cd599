/*
 * Pairs a Guice class matcher and method matcher with the AOP Alliance interceptors they select,
 * in the same order as the parameters of Guice's Binder.bindInterceptor. The getters, setters and
 * toString only expose these three fields.
 */
package cool.taomu.box.ioc.entity;

import com.google.inject.matcher.Matcher;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Interceptors together with the class and method matchers that choose where they run.
 */
@Accessors
@ToString
public class InterceptorEntity {
	/**
	 * Selects the classes whose methods are intercepted; the type Matcher<? super Class<?>> also
	 * accepts broad matchers such as Matchers.any().
	 */
	private Matcher<? super Class<?>> classMatcher;

	/**
	 * Selects which methods of the matched classes the interceptors run on.
	 */
	private Matcher<? super Method> methodMatcher;

	private MethodInterceptor[] interceptors;

	/**
	 * The interceptors come in as varargs and are kept as passed; when none are given the array is
	 * empty, not null.
	 */
	public InterceptorEntity(Matcher<? super Class<?>> classMatcher, Matcher<? super Method> methodMatcher,
			MethodInterceptor... interceptors) {
		super();
		this.classMatcher = classMatcher;
		this.methodMatcher = methodMatcher;
		this.interceptors = interceptors;
	}

	@Pure
	public Matcher<? super Class<?>> getClassMatcher() {
		return classMatcher;
	}

	public void setClassMatcher(Matcher<? super Class<?>> classMatcher) {
		this.classMatcher = classMatcher;
	}

	@Pure
	public Matcher<? super Method> getMethodMatcher() {
		return methodMatcher;
	}

	public void setMethodMatcher(Matcher<? super Method> methodMatcher) {
		this.methodMatcher = methodMatcher;
	}

	@Pure
	public MethodInterceptor[] getInterceptors() {
		return interceptors;
	}

	public void setInterceptors(MethodInterceptor[] interceptors) {
		this.interceptors = interceptors;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("classMatcher", classMatcher);
		b.add("methodMatcher", methodMatcher);
		b.add("interceptors", interceptors);
		return b.toString();
	}
}
