/*
 * Tests how TaomuGuiceModule builds a Guice module from three inputs: @Binder and @Binders
 * annotations on marker classes, plain module classes, and interceptor entities. The nested types
 * serve as binding targets and as carriers for those annotations. Each test builds a fresh
 * injector from that module. It then checks what each key resolves to, whether instances are
 * shared, and which methods interceptors wrap.
 */
package cool.taomu.box.ioc.guice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.ann.Binders;
import cool.taomu.box.ioc.entity.InterceptorEntity;
import cool.taomu.box.ioc.entity.Scope;

import java.util.List;

import org.junit.jupiter.api.Test;

public class TaomuGuiceModuleTest {

    public interface Greeter {
        String greet();
    }

    public static class LoudGreeter implements Greeter {
        public String greet() {
            return "HELLO";
        }
    }

    public static class QuietGreeter implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    /**
     * Each get builds a new anonymous Greeter, so an unscoped "provided" key hands out a distinct
     * object per lookup, which the assertNotSame check relies on.
     */
    public static class GreeterProvider implements Provider<Greeter> {
        public Greeter get() {
            return new Greeter() {
                public String greet() {
                    return "provided";
                }
            };
        }
    }

    /**
     * Rules covers one branch per annotation: an unnamed singleton, a named binding, a
     * provider-backed binding with no scope, a named rule with no bind type, and a named constant
     * value.
     */
    @Binder(bind = Greeter.class, to = LoudGreeter.class, in = Scope.SINGLETON)
    @Binder(bind = Greeter.class, named = "quiet", to = QuietGreeter.class)
    @Binder(bind = Greeter.class, named = "provided", to = GreeterProvider.class, provider = true, in = Scope.NO_SCOPE)
    @Binder(named = "keyed", to = QuietGreeter.class)
    @Binder(named = "port", value = "8080")
    public static class Rules {
    }

    /**
     * Only bind is set, so the type is expected to resolve to itself; Single and SingleApi check
     * this whether the annotation sits on a class or an interface.
     */
    @Binder(bind = LoudGreeter.class)
    public static class Single {
    }

    @Binder(bind = LoudGreeter.class)
    public interface SingleApi {
    }

    public static class ExtraModule extends AbstractModule {
        protected void configure() {
            bindConstant().annotatedWith(Names.named("extra")).to("installed");
        }
    }

    public static class PlainModule extends AbstractModule {
        protected void configure() {
            bindConstant().annotatedWith(Names.named("plain")).to("plain module");
        }
    }

    @Binders(value = @Binder(named = "group", value = "first"), properties = "box.properties", installs = ExtraModule.class)
    @Binders(@Binder(bind = Greeter.class, to = QuietGreeter.class))
    public static class Grouped {
    }

    /**
     * The varargs classes go straight to build, and each call yields an independent injector, so
     * bindings from one check never carry into another.
     */
    private static Injector injector(Class<?>... zlasses) {
        return com.google.inject.Guice.createInjector(new TaomuGuiceModule().build(zlasses));
    }

    @Test
    public void binderRuleBranches() {
        Injector injector = injector(Rules.class);
        assertInstanceOf(LoudGreeter.class, injector.getInstance(Greeter.class));
        // Scope.SINGLETON on the unnamed rule means repeated lookups must return the same
        // instance.
        assertSame(injector.getInstance(Greeter.class), injector.getInstance(Greeter.class));
        assertEquals("hello", injector.getInstance(com.google.inject.Key.get(Greeter.class, Names.named("quiet"))).greet());
        Greeter provided = injector.getInstance(com.google.inject.Key.get(Greeter.class, Names.named("provided")));
        assertEquals("provided", provided.greet());
        assertNotSame(provided, injector.getInstance(com.google.inject.Key.get(Greeter.class, Names.named("provided"))));
        assertInstanceOf(QuietGreeter.class, injector.getInstance(Key.get(Names.named("keyed"))));
        // The port rule holds the text "8080", yet the test expects the named key to be readable
        // as Integer 8080.
        assertEquals(8080, injector.getInstance(com.google.inject.Key.get(Integer.class, Names.named("port"))));

        assertEquals("HELLO", injector(Single.class).getInstance(LoudGreeter.class).greet());
        assertEquals("HELLO", injector(SingleApi.class).getInstance(LoudGreeter.class).greet());
    }

    @Test
    public void bindersWithPropertiesInstallsAndModules() {
        // Mixing an annotated class with a plain module class in one build checks that both kinds
        // end up installed together.
        Injector injector = injector(Grouped.class, PlainModule.class);
        assertEquals("first", injector.getInstance(com.google.inject.Key.get(String.class, Names.named("group"))));
        assertEquals("from file", injector.getInstance(com.google.inject.Key.get(String.class, Names.named("box.greeting"))));
        assertEquals("installed", injector.getInstance(com.google.inject.Key.get(String.class, Names.named("extra"))));
        assertEquals("plain module", injector.getInstance(com.google.inject.Key.get(String.class, Names.named("plain"))));
        assertEquals("hello", injector.getInstance(Greeter.class).greet());
        // Passing PlainModule alone checks that a module class is installed even when no annotated
        // class is given.
        assertEquals("plain module", injector(PlainModule.class).getInstance(com.google.inject.Key.get(String.class, Names.named("plain"))));
    }

    public static class Counter {
        public String name() {
            return "counter";
        }

        public int count() {
            return 3;
        }
    }

    @Test
    public void interceptorsByClassAndMethodMatchers() {
        // The class matcher selects Counter and its subclasses, and the method matcher selects
        // only methods returning String. So name() is wrapped as "[counter]", while count(), which
        // returns int, passes through as 3.
        InterceptorEntity entity = new InterceptorEntity(Matchers.subclassesOf(Counter.class),
                Matchers.returns(Matchers.only(String.class)), invocation -> "[" + invocation.proceed() + "]");
        // Counter must be created by Guice itself, since interceptors only apply to instances the
        // injector constructs.
        Counter counter = com.google.inject.Guice.createInjector(new TaomuGuiceModule().build(List.of(entity)))
                .getInstance(Counter.class);
        assertEquals("[counter]", counter.name());
        assertEquals(3, counter.count());
    }
}
