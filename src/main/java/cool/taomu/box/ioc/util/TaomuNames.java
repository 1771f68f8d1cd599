/*
 * Static helpers that register Guice bindings. Most of them wrap Names, or turn a YAML file into
 * constants bound under @Named keys. covertYaml walks the top-level map and passes nested maps to
 * covertChildYaml, which joins parent and child keys with dots and recurses. Covert.bind picks a
 * typed binding for each leaf from the value's runtime class. The three-argument bindYaml instead
 * generates a subclass of the given class at runtime, binds it to a provider that parses the whole
 * file into that class, and links the class to the subclass as a singleton.
 */
package cool.taomu.box.ioc.util;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import cool.taomu.box.asm.CreateClass;
import cool.taomu.box.asm.entity.ClassEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.objectweb.asm.Type;
import org.yaml.snakeyaml.Yaml;

public class TaomuNames {
    private TaomuNames() {
    }

    public static Named named(String name) {
        return Names.named(name);
    }

    public static void bindProperties(Binder binder, Map<String, String> properties) {
        Names.bindProperties(binder, properties);
    }

    public static void bindProperties(Binder binder, Properties properties) {
        Names.bindProperties(binder, properties);
    }

    public static class Covert {
        protected void _bind(Binder binder, String ns, Integer o) {
            binder.bind(Key.get(Integer.class, Names.named(ns))).toInstance(o);
        }

        protected void _bind(Binder binder, String ns, String o) {
            binder.bind(Key.get(String.class, Names.named(ns))).toInstance(o);
        }

        protected void _bind(Binder binder, String ns, Double o) {
            binder.bind(Key.get(Double.class, Names.named(ns))).toInstance(o);
        }

        protected void _bind(Binder binder, String ns, Float o) {
            binder.bind(Key.get(Float.class, Names.named(ns))).toInstance(o);
        }

        protected void _bind(Binder binder, String ns, Long o) {
            binder.bind(Key.get(Long.class, Names.named(ns))).toInstance(o);
        }

        protected void _bind(Binder binder, String ns, Boolean o) {
            binder.bind(Key.get(Boolean.class, Names.named(ns))).toInstance(o);
        }

        /**
         * The key uses the raw List type, so an injection point must request an unparameterized
         * List with the same name; the elements are not checked.
         */
        protected void _bind(Binder binder, String ns, List<Map<String, Object>> o) {
            binder.bind(Key.get(List.class, Names.named(ns))).toInstance(o);
        }

        /**
         * Dispatch order matters only for readability since the types are disjoint. An empty
         * value (null) binds nothing; any other type falls through to IllegalArgumentException,
         * so such YAML values abort binding.
         */
        public void bind(Binder binder, String ns, Object o) {
            if (o instanceof Double) {
                _bind(binder, ns, (Double) o);
                return;
            }
            if (o instanceof Float) {
                _bind(binder, ns, (Float) o);
                return;
            }
            if (o instanceof Integer) {
                _bind(binder, ns, (Integer) o);
                return;
            }
            if (o instanceof List) {
                _bind(binder, ns, (List<Map<String, Object>>) o);
                return;
            }
            if (o instanceof String) {
                _bind(binder, ns, (String) o);
                return;
            }
            if (o instanceof Long) {
                _bind(binder, ns, (Long) o);
                return;
            }
            if (o instanceof Boolean) {
                _bind(binder, ns, (Boolean) o);
                return;
            }
            // This test comes after all the instanceof checks because instanceof is false for
            // null, so a null value reaches this point.
            if (o == null) {
                return;
            }
            throw new IllegalArgumentException("Unhandled parameter types: " +
                    Arrays.<Object>asList(binder, ns, o).toString());
        }
    }

    /**
     * Top-level keys are used as names unchanged: {port: 8080, db: {host: h}} binds Integer "port"
     * and hands {host: h} to covertChildYaml under namespace "db".
     */
    public static void covertYaml(final Binder binder, final Map<String, Object> yml) {
        BiConsumer<String, Object> consumer = (k, v) -> {
            if (v instanceof Map) {
                covertChildYaml(binder, k, (Map<String, Object>) v);
            } else {
                new Covert().bind(binder, k, v);
            }
        };
        yml.forEach(consumer);
    }

    public static void covertChildYaml(final Binder binder, final String namespace, final Map<String, Object> yml) {
        BiConsumer<String, Object> consumer = (k, v) -> {
            String key = null;
            // A blank child key is bound under the blank key itself, not under the parent
            // namespace.
            boolean notBlank = StringUtils.isNotBlank(k);
            if (notBlank) {
                // Joins namespace "db" and key "host" into "db.host"; nesting one more level under
                // "host" would give "db.host.x".
                key = IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(namespace, k)), ".");
            } else {
                key = k;
            }
            final String ns = key;
            if (v instanceof Map) {
                covertChildYaml(binder, ns, (Map<String, Object>) v);
            } else {
                new Covert().bind(binder, ns, v);
            }
        };
        yml.forEach(consumer);
    }

    public static void bindYaml(Binder binder, final String path) {
        // Skipping Names, this helper and the YAML map's forEach as sources keeps Guice error
        // messages pointing at the caller's module rather than this helper.
        Binder skipped = binder.skipSources(Names.class, TaomuNames.class, TaomuNames.Covert.class, LinkedHashMap.class);
        Yaml yml = new Yaml();
        // SnakeYAML decides the leaf types: 8080 becomes Integer, 3000000000 becomes Long, and 1.5
        // becomes Double. Numbers too large for a Long become BigInteger, which Covert rejects
        // with IllegalArgumentException.
        Map<String, Object> map = yml.<Map>loadAs(TaomuResource.read(path), Map.class);
        TaomuNames.covertYaml(skipped, map);
    }

    public static <T> void bindYaml(Binder binder, final String path, final Class<T> zlass) {
        try {
            // Example: the random UUID with dashes removed gives 32 hex characters, making a name
            // like "Taomu<32 hex>BaseModule". Each call therefore defines a distinct class.
            String name = UUID.randomUUID().toString().replace("-", "");
            String moduleName = IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList("Taomu", name, "BaseModule")), "");
            ClassEntity classEntity = new ClassEntity("cool.taomu.box", moduleName);
            // The generated class extends zlass; ASM expects the slash-separated internal name,
            // such as "a/b/C".
            classEntity.setSuperclass(Type.getType(zlass).getInternalName());
            CreateClass cc = CreateClass.Class(classEntity);
            // Passes only the public constructors of zlass, since getConstructors returns just
            // those.
            cc.constructor(zlass.getConstructors());
            cc.end();
            final Class<T> nclass = (Class<T>) cc.loadClass(IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList("cool.taomu.box", moduleName)), "."));
            // Binding the generated subclass gives the provider a key separate from zlass, so
            // zlass itself can be linked to it with a scope below.
            AnnotatedBindingBuilder<T> binding = binder.bind(nclass);
            binding.toProvider(new Provider<T>() {
                @Override
                public T get() {
                    Yaml yml = new Yaml();
                    // The path is parsed again on every call to get, and SnakeYAML fills a new
                    // zlass object from the file.
                    return yml.<T>loadAs(TaomuResource.read(path), zlass);
                }
            });
            // Singleton scope means that, within one injector, requests for zlass share one parsed
            // object.
            binder.bind(zlass).to(nclass).in(Scopes.SINGLETON);
        } catch (Throwable _e) {
            // sneakyThrow rethrows checked exceptions from class generation or loading unchanged,
            // without declaring them.
            throw Exceptions.sneakyThrow(_e);
        }
    }

}
