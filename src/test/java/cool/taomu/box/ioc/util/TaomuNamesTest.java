/*
 * Tests TaomuNames helpers that turn YAML resources and maps into Guice bindings. Scalar and list
 * values become named constants keyed by their paths. One YAML file is mapped onto a Server
 * object, and a map adds plain named strings. A second test expects an unsupported YAML value type
 * to abort injector creation.
 */
package cool.taomu.box.ioc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class TaomuNamesTest {

    public static class Server {
        public String host;

        public int port;
    }

    /**
     * Keys are built with TaomuNames.named rather than Guice's Names.named, so lookups match
     * whatever annotation that helper produces for the bindings.
     */
    private static <T> T named(Injector injector, Class<T> type, String name) {
        return injector.getInstance(Key.get(type, TaomuNames.named(name)));
    }

    @Test
    public void bindYamlAsNamedConstantsAndAsObject() {
        Injector injector = Guice.createInjector(binder -> {
            TaomuNames.bindYaml(binder, "box.yml");
            TaomuNames.bindYaml(binder, "server.yml", Server.class);
            TaomuNames.bindProperties(binder, Map.of("mode", "test"));
        });
        assertEquals("box", named(injector, String.class, "name"));
        assertEquals(8080, named(injector, Integer.class, "port"));
        // Nested YAML keys are expected to be joined with dots, so a size under pool under db is
        // looked up as db.pool.size.
        assertEquals(5, named(injector, Integer.class, "db.pool.size"));
        assertEquals("jdbc:h2:mem:yaml", named(injector, String.class, "db.url"));
        assertEquals(List.of("alpha", "beta"), named(injector, List.class, "hosts"));
        assertEquals("test", named(injector, String.class, "mode"));
        assertEquals(true, named(injector, Boolean.class, "db.enabled"));
        // 4294967296 is 2^32, one past the int range, so this checks that a large number comes
        // back as a Long instead of overflowing an int.
        assertEquals(4294967296L, named(injector, Long.class, "db.limit"));

        Server server = injector.getInstance(Server.class);
        assertEquals("localhost", server.host);
        assertEquals(9090, server.port);
        // Both lookups return the same Server, so the object bound from server.yml is expected to
        // be shared rather than rebuilt.
        assertSame(server, injector.getInstance(Server.class));
    }

    @Test
    public void bindYamlRejectsUnhandledValueType() {
        CreationException error = assertThrows(CreationException.class,
                () -> Guice.createInjector(binder -> TaomuNames.bindYaml(binder, "bad.yml")));
        // Guice wraps any exception thrown while running the module in a CreationException, so the
        // IllegalArgumentException is read from its cause.
        assertInstanceOf(IllegalArgumentException.class, error.getCause());
    }
}
