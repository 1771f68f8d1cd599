/*
 * Checks GenerateUtils.gen, which turns a name, superclass, interfaces and a member-writing
 * callback into class bytes, by loading those bytes through FigClassLoaderManage. One test writes
 * applyAsInt with an invokedynamic call bound to twice; the other passes only a dotted name.
 */
package cool.taomu.box.asm.aspect2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cool.taomu.box.asm.aspect2.classloader.FigClassLoaderManage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public class GenerateUtilsTest {

    public static class Base {
        private final String name;

        public Base(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }

    /**
     * Bootstrap for the invokedynamic call site: it links the site permanently to this class's
     * public static method with the site's name and type, here twice(int).
     */
    public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws Exception {
        return new ConstantCallSite(MethodHandles.publicLookup().findStatic(GenerateUtilsTest.class, name, type));
    }

    public static int twice(int value) {
        return value * 2;
    }

    @Test
    public void genSubclassWithInvokeDynamicMember() throws Exception {
        // The callback receives the class visitor and writes one public method that implements
        // IntUnaryOperator; it ignores superClass and interfaces.
        GenerateUtils.Asm asm = (visitor, superClass, interfaces) -> {
            Method apply = Method.getMethod("int applyAsInt(int)");
            GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC, apply, null, null, visitor);
            ga.loadArg(0);
            // The dynamic call consumes the int loaded above, and returnValue returns its int
            // result, so applyAsInt(21) yields 42.
            GenerateUtils.invokeDynamic(ga, GenerateUtilsTest.class, Method.getMethod("int twice(int)"));
            ga.returnValue();
            ga.endMethod();
        };
        // Base has only a String constructor, and the lines below create the generated class with
        // "box" and read the value back through name().
        byte[] bytes = new GenerateUtils().gen("GenTwice", Base.class, new Class<?>[] { IntUnaryOperator.class }, asm);
        FigClassLoaderManage manage = new FigClassLoaderManage();
        manage.register("GenTwice", bytes);
        Class<?> generated = manage.getClassLoader("GenTwice");

        Object instance = generated.getConstructor(String.class).newInstance("box");
        assertEquals("box", ((Base) instance).name());
        assertEquals(42, ((IntUnaryOperator) instance).applyAsInt(21));
    }

    @Test
    public void genTakesDottedClassName() {
        // Null superclass, interfaces and callback still produce a loadable class, and its name
        // keeps the dots.
        byte[] bytes = new GenerateUtils().gen("cool.taomu.box.gen.Dotted", null, null, null);
        FigClassLoaderManage manage = new FigClassLoaderManage();
        manage.register("cool.taomu.box.gen.Dotted", bytes);
        assertEquals("cool.taomu.box.gen.Dotted", manage.getClassLoader("cool.taomu.box.gen.Dotted").getName());
    }
}
