package cool.taomu.box.asm.aspect2.classloader;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Reflection helpers for FigClassLoaderManage.getBean.
 */
public class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * Calls the public constructor that takes args; null args call the no-arg constructor.
     */
    public static Object newInstance(Class<?> clazz, Object[] args) {
        try {
            // With null args, the no-arg constructor is called. Any failure, including
            // InvocationTargetException, is rethrown unchecked as it is.
            return ConstructorUtils.invokeConstructor(clazz, args);
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    public static Field[] getReflectFields(Class<?> clazz) {
        // Only fields declared on clazz itself, of any visibility. Inherited fields are not
        // included.
        return clazz.getDeclaredFields();
    }

    /**
     * Sets the field declared on clazz, even a private one.
     */
    public static void setReflectFields(Class<?> clazz, String fieldName, Object instance, Object value) {
        try {
            // Superclasses are not searched, so clazz must be the class that declares the field,
            // or NoSuchFieldException is rethrown.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // For a static field the instance is ignored and may be null.
            field.set(instance, value);
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }
}
