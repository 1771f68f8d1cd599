/*
 * Shows two uses of the library. First, a Guice injector is configured from the Binder annotations
 * on Config, and it prints a named constant and a bound Greeter's greeting. Second, a generated
 * subclass of PlainGreeter has its methods wrapped by the Shout aspect, and its greeting prints
 * upper-cased.
 */
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import cool.taomu.box.asm.aspect2.AspectHandle;
import cool.taomu.box.asm.aspect2.AspectUtils;
import cool.taomu.box.asm.aspect2.annotation.Around;
import cool.taomu.box.asm.aspect2.annotation.Aspect;
import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.guice.TaomuGuiceModule;

/**
 * The README's example: Guice configured from @Binder annotations, and a class wrapped by an
 * aspect.
 */
public class Example {

    public interface Greeter {
        String greet(String name);
    }

    public static class PlainGreeter implements Greeter {
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    @Aspect
    public static class Shout {
        @Around(PlainGreeter.class)
        public Object around(AspectHandle handle) {
            // handle.invoke() runs PlainGreeter.greet with the caller's arguments, and the result
            // is upper-cased with a trailing "!", so greet("aspect") prints "HELLO, ASPECT!".
            return handle.invoke().toString().toUpperCase() + "!";
        }
    }

    /**
     * The first Binder links Greeter to PlainGreeter; the second has a value and no to, so it
     * binds a String constant named app.name.
     */
    @Binder(bind = Greeter.class, to = PlainGreeter.class)
    @Binder(named = "app.name", value = "taomu-box")
    public static class Config {
    }

    public static void main(String[] args) throws Exception {
        // The next two lines print "taomu-box" and "Hello, Guice".
        Injector injector = Guice.createInjector(new TaomuGuiceModule().build(Config.class));
        System.out.println(injector.getInstance(Key.get(String.class, Names.named("app.name"))));
        System.out.println(injector.getInstance(Greeter.class).greet("Guice"));

        Class<?> wrapped = AspectUtils.getInstance().build(Shout.class).getClass(PlainGreeter.class);
        // The generated class is created through its public no-argument constructor, and the cast
        // to Greeter works because it is a subclass of PlainGreeter.
        Greeter shouting = (Greeter) wrapped.getConstructor().newInstance();
        System.out.println(shouting.greet("aspect"));
    }
}
