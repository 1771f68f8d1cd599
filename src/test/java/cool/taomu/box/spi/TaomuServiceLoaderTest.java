/*
 * Tests that TaomuServiceLoader finds Greeting implementations by their @Alias value or by their
 * fully qualified class name. It also checks that loaded instances are injected, that getAll
 * yields both implementations, and that first returns Injected.
 */
package cool.taomu.box.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import cool.taomu.box.ioc.ann.Binder;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.jupiter.api.Test;

public class TaomuServiceLoaderTest {

    public interface Greeting {
        String greet();
    }

    @Alias("fast")
    public static class Fast implements Greeting {
        public String greet() {
            return "fast";
        }
    }

    @Binder(named = "greeting", value = "injected")
    public static class Injected implements Greeting {
        @Inject
        @Named("greeting")
        String greeting;

        public String greet() {
            return greeting;
        }
    }

    @Test
    public void loadsByAliasOrClassNameWithInjection() {
        TaomuServiceLoader<Greeting> loader = new TaomuServiceLoader<>(Greeting.class);
        assertEquals("fast", loader.get("fast").greet());
        assertEquals("injected", loader.get(Injected.class.getName()).greet());
        assertEquals(2, loader.getAll().size());
        assertInstanceOf(Injected.class, loader.first());
    }
}
