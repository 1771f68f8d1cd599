/*
 * Builds and caches one FigClassLoader per class name, and creates instances with field injection
 * on top of that cache. Registration puts a new loader into a static, name-sorted map shared by
 * every manager instance; lookups take the registered loader when there is one and otherwise fall
 * back to the thread's context class loader. getBean registers a class on first use, instantiates
 * it and fills each Autowired field by calling getBean again. A per-thread map of half-built
 * instances lets those recursive calls end on cycles.
 */
package cool.taomu.box.asm.aspect2.classloader;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.eclipse.xtext.xbase.lib.Exceptions;

public class FigClassLoaderManage {

    //存储加载的所有字节码文件信息
    private static final ConcurrentSkipListMap<String, FigClassLoader> classes = new ConcurrentSkipListMap<>();

    //本线程正在注入的实例，按类名，让循环的注入拿到同一个实例
    private final ThreadLocal<HashMap<String, Object>> creating = ThreadLocal.withInitial(HashMap::new);

    //通过字节码文件构建类加载器
    public void register(String name, byte[] bytes) {
        // Every register overload builds a fresh loader for a single name rather than reusing one.
        FigClassLoader classLoader = new FigClassLoader();
        classLoader.register(name, bytes);
        classes.put(name, classLoader);
    }

    //通过字节码文件构建类加载器
    public void register(Class<?> clazz, final byte[] bytes) {
        FigClassLoader classLoader = new FigClassLoader();
        classLoader.register(clazz.getName(), bytes);
        classes.put(clazz.getName(), classLoader);
    }

    //存储已加载的字节码文件
    public void register(String name, Class<?> clazz) {
        FigClassLoader classLoader = new FigClassLoader();
        classLoader.register(name, clazz);
        classes.put(name, classLoader);
    }

    //加载指定的java类字节码文件
    public Class<?> getClassLoader(String name) {
        try {
            FigClassLoader classLoader = classes.get(name);
            if (classLoader == null) {
                // Names that were never registered are resolved by the thread's context class
                // loader.
                return Thread.currentThread().getContextClassLoader().loadClass(name);
            }
            return classLoader.loadClass(name);
        } catch (Throwable e) {
            // Checked exceptions such as ClassNotFoundException are rethrown unchanged, without
            // being wrapped.
            throw Exceptions.sneakyThrow(e);
        }
    }

    //加载指定的java类字节码文件
    public FigClassLoader register(Class<?> clazz) {
        // 加载的时候进行缓存
        // The previous loader for this class name, or null if there was none, is returned after
        // being replaced.
        FigClassLoader classLoader = new FigClassLoader();
        classLoader.register(clazz);
        return classes.put(clazz.getName(), classLoader);
    }

    public FigClassLoader get(final String key) {
        // Returns null for a name that was never registered.
        boolean hasKey = classes.containsKey(key);
        if (hasKey) {
            return classes.get(key);
        } else {
            return null;
        }
    }

    //创建指定的java类实体并进行依赖注入
    public Object getBean(String className) {
        try {
            boolean hasKey = classes.containsKey(className);
            if (hasKey) {
                Class<?> clazz = this.getClassLoader(className);
                return getBean(clazz);
            } else {
                // A class found this way is registered by getBean(Class), so the next lookup by
                // name goes through the cached loader.
                Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
                return getBean(clazz);
            }
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    //创建指定的java类实体并进行依赖注入
    public Object getBean(Class<?> key) {
        // A class already under construction on this thread is handed back half-filled. For
        // example, if A has a B field and B has an A field, B receives the same A that is still
        // being filled, and no second A is created.
        Object created = creating.get().get(key.getName());
        if (created != null) {
            return created;
        }
        // Registering on first use means the class is always loaded through its own FigClassLoader
        // from here on.
        if (!classes.containsKey(key.getName())) {
            this.register(key);
        }
        //加载字节码文件
        Class<?> clazz = this.getClassLoader(key.getName());
        //实例化
        Object instance = ReflectUtils.newInstance(clazz, null);
        //遍历属性如果带有Autowired注解就进行注入
        Field[] fields = ReflectUtils.getReflectFields(clazz);
        // Autowired fields are resolved in order: explicit class in value, then name, then the
        // field's own type. While they are filled, a field of a class that is still being
        // created gets that instance, so cycles end.
        creating.get().put(key.getName(), instance);
        try {
            for (Field field : fields) {
                Autowired autowired = field.getAnnotation(Autowired.class);
                if (autowired != null) {
                    //进行依赖注入
                    if (!autowired.value().equals(void.class)) {
                        Object fieldInstance = this.getBean(autowired.value());
                        ReflectUtils.setReflectFields(clazz, field.getName(), instance, fieldInstance);
                    } else {
                        if (!autowired.name().equals("")) {
                            Object fieldInstance = this.getBean(autowired.name());
                            ReflectUtils.setReflectFields(clazz, field.getName(), instance, fieldInstance);
                        } else {
                            // An interface-typed field with neither value nor name set is skipped
                            // and keeps whatever value it had after construction.
                            if (!field.getType().isInterface()) {
                                Object fieldInstance = this.getBean(field.getType());
                                ReflectUtils.setReflectFields(clazz, field.getName(), instance, fieldInstance);
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when an injection throws, so a failed build leaves no stale entry for
            // later calls on this thread.
            creating.get().remove(key.getName());
        }
        return instance;
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface Autowired {
        // void.class and the empty name are the "not set" markers that the branches in getBean
        // test for.
        Class<?> value() default void.class;

        String name() default "";
    }
}
