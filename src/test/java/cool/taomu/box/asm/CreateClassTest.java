/*
 * Builds a class named cool.taomu.box.gen.Greeter with CreateClass and CreateMethod, then loads it
 * and checks, by reflection, its fields, its constructor and three generated methods. Each method
 * is written as a chain of stack instructions closed by returnValue and endMethod, and cc.end()
 * finishes the class before loadClass reads it.
 */
package cool.taomu.box.asm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cool.taomu.box.asm.entity.ClassEntity;
import cool.taomu.box.asm.entity.FieldEntity;
import cool.taomu.box.asm.entity.MethodEntity;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public class CreateClassTest {

    @Test
    public void buildsFieldsConstructorsAndMethodBodies() throws Exception {
        ClassEntity entity = new ClassEntity("cool.taomu.box.gen", "Greeter");
        CreateClass cc = CreateClass.Class(entity);
        FieldEntity prefix = new FieldEntity(Opcodes.ACC_PUBLIC, "prefix", "Ljava/lang/String;", null);
        cc.field(prefix);
        // A static final int with constant 7, which the assertions below read back through
        // get(null).
        cc.field(new FieldEntity(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "SIZE", "I", 7));
        // Copies Object's public no-argument constructor, which the test later reaches through
        // getConstructor().
        cc.constructor(Object.class.getConstructors());

        // String greet(String name) { this.prefix = "Hi "; String p = this.prefix; return new StringBuilder(p).append(name).toString(); }
        CreateMethod greet = cc.method(new MethodEntity("String greet(String)"));
        greet.setField(prefix, it -> it.ldc("Hi "));
        // getField leaves this.prefix on the stack, and store saves it in a new String local named
        // p.
        greet.getField(prefix).store("p", String.class);
        greet.NEW(StringBuilder.class).dup().load("p")
                .invokeSpecial(new MethodEntity("java/lang/StringBuilder", "void <init>(java/lang/String)", true));
        // Drops to the underlying adapter to load argument 0, name, which append then adds after
        // p, giving "Hi Tom".
        greet.getGa().loadArg(0);
        greet.invokeVirtual(StringBuilder.class, "java/lang/StringBuilder append(java/lang/String)")
                .invokeVirtual(new MethodEntity("java/lang/Object", "String toString()"))
                .checkCast(String.class).returnValue().endMethod();

        // Object[] pack(long n, String s, int i) boxes its arguments
        Method packMethod = Method.getMethod("Object[] pack(long, String, int)");
        CreateMethod pack = cc.method(new MethodEntity("Object[] pack(long, String, int)"));
        // Pushes 3 and creates an Object[3]. buildArguments then fills slots 0 to 2, boxing the
        // long 5 to 5L and the int 9 to Integer, so pack returns {5L, "s", 9}.
        pack.getGa().push(3);
        pack.getGa().newArray(Type.getType(Object.class));
        pack.buildArguments(packMethod).returnValue().endMethod();

        // int unbox(Object o) turns an Integer into int
        CreateMethod unbox = cc.method(new MethodEntity("int unbox(Object)"));
        unbox.getGa().loadArg(0);
        // String.length() only supplies the int return type: the Object argument is cast to
        // Integer and unboxed with intValue, so unbox(42) returns 42.
        unbox.buildReturnValue(String.class.getMethod("length")).returnValue().endMethod();
        cc.end();

        Class<?> built = cc.loadClass("cool.taomu.box.gen.Greeter");
        Object instance = built.getConstructor().newInstance();
        assertEquals("Hi Tom", built.getMethod("greet", String.class).invoke(instance, "Tom"));
        assertEquals("Hi ", built.getField("prefix").get(instance));
        assertEquals(7, built.getField("SIZE").get(null));
        assertArrayEquals(new Object[] { 5L, "s", 9 },
                (Object[]) built.getMethod("pack", long.class, String.class, int.class).invoke(instance, 5L, "s", 9));
        assertEquals(42, built.getMethod("unbox", Object.class).invoke(instance, 42));
    }
}
