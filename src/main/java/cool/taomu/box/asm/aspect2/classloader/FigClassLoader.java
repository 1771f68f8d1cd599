package cool.taomu.box.asm.aspect2.classloader;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the classes registered on it by name, defining registered bytes on their first load;
 * every other name goes to the parent, the thread's context class loader.
 */
public class FigClassLoader extends ClassLoader {
    /**
     * Bytes waiting to be defined. An entry is removed once its class is defined.
     */
    private final ConcurrentHashMap<String, byte[]> bytecodes = new ConcurrentHashMap<>();

    /**
     * This map is checked first, so a name is never defined twice, and a registered class shadows
     * any class of the same name in the parent.
     */
    private final ConcurrentHashMap<String, Class<?>> classes = new ConcurrentHashMap<>();

    public FigClassLoader() {
        super(Thread.currentThread().getContextClassLoader());
    }

    public void register(String name, byte[] bytes) {
        this.bytecodes.put(name, bytes);
    }

    public void register(String name, Class<?> clazz) {
        this.classes.put(name, clazz);
    }

    public void register(Class<?> clazz) {
        this.register(clazz.getName(), clazz);
    }

    /**
     * Synchronized so that two threads loading the same registered name cannot both define it.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz = this.classes.get(name);
        if (clazz == null) {
            // After a name is defined, new bytes registered under it are never read, because the
            // classes map answers first.
            byte[] bytes = this.bytecodes.remove(name);
            if (bytes == null) {
                return super.loadClass(name, resolve);
            }
            clazz = defineClass(name, bytes, 0, bytes.length);
            this.classes.put(name, clazz);
        }
        return clazz;
    }
}
