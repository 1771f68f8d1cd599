package cool.taomu.box.asm.aspect2;

import java.lang.reflect.Method;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Handed to an Around method by the generated subclass: the call's arguments, the reflected
 * original method and the target it runs on.
 */
@Accessors
@ToString
public class AspectHandle {
    //方法参数
    private Object[] arguments;
    //被代理的原方法
    private Method method;
    //原方法所在的对象
    private Object instance;

    /**
     * Runs the original method on the held instance with the held arguments.
     */
    public Object invoke() {
        try {
            // This turns off Java access checks, so the original method runs even when it is not
            // public.
            this.method.setAccessible(true);
            // A null argument array is accepted for a method with no parameters.
            return this.method.invoke(this.instance, this.arguments);
        } catch (Throwable _e) {
            // The caught Throwable is rethrown unchanged and unchecked, so an exception from the
            // original method reaches the caller wrapped in InvocationTargetException.
            throw Exceptions.sneakyThrow(_e);
        }
    }

    @Pure
    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    @Pure
    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    @Pure
    public Object getInstance() {
        return instance;
    }

    public void setInstance(Object instance) {
        this.instance = instance;
    }

    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("arguments", arguments);
        b.add("method", method);
        b.add("instance", instance);
        return b.toString();
    }
}
