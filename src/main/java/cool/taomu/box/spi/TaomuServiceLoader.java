/*
 * Lazily discovers implementations of a service type through java.util.ServiceLoader and keeps one
 * instance per name in a sorted concurrent map. Every accessor calls init first. init fills the
 * map only while it is empty, naming each entry by its @Alias value or class name. When
 * TaomuGuiceModule.build returns a module for the class, the discovered object is replaced by an
 * instance from a Guice injector built on that module.
 */
package cool.taomu.box.spi;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import cool.taomu.box.ioc.guice.TaomuGuiceModule;

import java.util.Collection;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentSkipListMap;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.IteratorExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaomuServiceLoader<E> implements ITaomuServiceLoader<E> {


    private final static Logger LOG = LoggerFactory.getLogger(TaomuServiceLoader.class);
    /**
     * The map is sorted by key, so getAll and first follow name order, not discovery order. A
     * later provider with a duplicate name replaces the earlier one.
     */
    private final ConcurrentSkipListMap<String, E> providers = new ConcurrentSkipListMap<>();
    private Class<E> zlass;
    private ClassLoader loader;
    private TaomuGuiceModule tgmodule = new TaomuGuiceModule();

    public TaomuServiceLoader(Class<E> zlass) {
        this(zlass, Thread.currentThread().getContextClassLoader());
    }

    public TaomuServiceLoader(Class<E> zlass, ClassLoader loader) {
        this.zlass = zlass;
        this.loader = loader;
    }

    /**
     * Synchronized, so only one thread loads at a time. If discovery finds nothing, the map stays
     * empty and every later call scans again.
     */
    private synchronized void init() {
        boolean empty = providers.isEmpty();
        if (empty) {
            ServiceLoader<E> serviceLoader = ServiceLoader.load(zlass, loader);
            // Counting iterates the ServiceLoader, which instantiates the providers. The later
            // iterator is served from its cache.
            int size = IterableExtensions.size(serviceLoader);
            LOG.info("spi size:{}", size);
            Procedures.Procedure1<E> loadOne = s -> {
                Module module = tgmodule.build(s.getClass());
                String name = null;
                Alias annotation = s.getClass().getAnnotation(Alias.class);
                boolean hasAlias = annotation != null;
                if (hasAlias) {
                    // 定义别名
                    name = annotation.value();
                } else {
                    // 别名为 service name
                    name = s.getClass().getName();
                }
                LOG.info("加载 {}", s.getClass().getName());

                if (module != null) {
                    LOG.info("解析Box");
                    Injector injector = Guice.createInjector(module);
                    // A fresh injector is built per provider class, and the instance ServiceLoader
                    // created is discarded here.
                    E instance = (E) injector.getInstance(s.getClass());
                    providers.put(name, instance);
                } else {
                    providers.put(name, s);
                }
            };
            // 加载全路径的扩展点
            IteratorExtensions.<E>forEach(serviceLoader.iterator(), loadOne);
        }
    }


    @Override
    public E get(String name) {
        init();
        return providers.get(name);
    }

    @Override
    public Collection<E> getAll() {
        init();
        return providers.values();
    }

    @Override
    public E first() {
        init();
        // Returns the value with the smallest key; on an empty map, indexing [0] throws
        // ArrayIndexOutOfBoundsException.
        return ((E[]) Conversions.unwrapArray(providers.values(), Object.class))[0];
    }

    @Override
    public E get(Class<E> zlass) {
        // Looks up by class name, so a provider registered under an @Alias value is not found this
        // way.
        return get(zlass.getName());
    }
}
