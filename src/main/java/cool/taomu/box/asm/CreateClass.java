/*
 * Generates a JVM class in memory with ASM and can load it itself as a ClassLoader. A static
 * factory picks the access flags, and the constructor writes the class header from a ClassEntity
 * and hands that entity the ClassWriter. Callers then add fields, constructors that forward to the
 * superclass, and methods, each built through a CreateMethod writing to the same visitor. end()
 * closes the class, keeps the bytes and writes a temp-file copy. toByteArray() and findClass()
 * depend on those bytes, so they work only after end().
 */
package cool.taomu.box.asm;

import cool.taomu.box.asm.entity.ClassEntity;
import cool.taomu.box.asm.entity.FieldEntity;
import cool.taomu.box.asm.entity.MethodEntity;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateClass extends ClassLoader {
    private final static Logger LOG = LoggerFactory.getLogger(CreateClass.class);
    private ClassWriter cwriter;
    /**
     * Target of every class-level visit: either the writer itself or a tracing wrapper around it.
     */
    private ClassVisitor tcvisitor;
    /**
     * Adapter of the method most recently opened by method(); each call replaces it.
     */
    private GeneratorAdapter ga;
    private ClassEntity classEntity;
    /**
     * Set by end(); null until then.
     */
    private byte[] bytecode;

    public CreateClass(ClassEntity classEntity, int version, int access) {
        this(classEntity, version, access, false);
    }


    public CreateClass(ClassEntity classEntity, int version, int access, boolean isDebug) {
        // ASM computes max stack, locals and stack map frames, so generated code never sets them by
        // hand.
        this.cwriter = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        // With debug on, each visit is also printed as readable bytecode text to standard error
        // before it reaches the writer.
        if (isDebug) {
            PrintWriter printWriter = new PrintWriter(System.err);
            this.tcvisitor = new TraceClassVisitor(this.cwriter, printWriter);
        } else {
            this.tcvisitor = this.cwriter;
        }

        this.classEntity = classEntity;
        // The entity keeps this writer so that CreateMethod.innerClass can add inner-class entries
        // directly to it.
        this.classEntity.setCwriter(this.cwriter);
        // Writes the header with the entity's full name, superclass and interfaces, and no generic
        // signature.
        this.tcvisitor.visit(version, access,
                classEntity.getFullName()
                , null, classEntity.getSuperclass(),
                classEntity.getInterfaces());

    }

    /**
     * Public class using the version stored on the entity, with no tracing. The overloads below
     * differ only in where the version and debug flag come from.
     */
    public static CreateClass Class(ClassEntity classEntity) {
        int version = classEntity.getVersion();
        CreateClass createClass = new CreateClass(classEntity,
                version,
                Opcodes.ACC_PUBLIC,
                false);
        return createClass;
    }

    public static CreateClass Class(ClassEntity classEntity, boolean isDebug) {
        int version = classEntity.getVersion();
        CreateClass createClass = new CreateClass(classEntity,
                version,
                Opcodes.ACC_PUBLIC,
                isDebug);
        return createClass;
    }

    public static CreateClass Class(ClassEntity classEntity, int version, boolean isDebug) {
        CreateClass createClass = new CreateClass(classEntity,
                version,
                Opcodes.ACC_PUBLIC,
                isDebug);
        return createClass;
    }

    public static CreateClass Class(ClassEntity classEntity, int version) {
        CreateClass createClass = new CreateClass(classEntity,
                version,
                Opcodes.ACC_PUBLIC);
        return createClass;
    }

    public static CreateClass Interface(ClassEntity classEntity, int version) {
        CreateClass createClass = new CreateClass(classEntity,
                version,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT);
        return createClass;
    }

    public static CreateClass Abstract(ClassEntity classEntity, int version) {
        CreateClass createClass = new CreateClass(classEntity,
                version,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT);
        return createClass;
    }

    /**
     * Declares one field with no generic signature and closes it at once. The value becomes a
     * ConstantValue attribute, which the JVM applies only to static fields.
     */
    public void field(FieldEntity field) {
        this.tcvisitor.visitField(field.getAccess() , field.getName(), field.getDescriptor(), null, field.getValue())
                .visitEnd();
    }

    /**
     * Generates one public constructor for each non-null entry, with the same parameter list, that
     * passes all its arguments to the superclass constructor of that descriptor. For a (String,
     * int) entry the body is ALOAD 0, ALOAD 1, ILOAD 2, INVOKESPECIAL
     * super.<init>(Ljava/lang/String;I)V, RETURN.
     */
    public CreateClass constructor(Constructor<?>[] constructor) {
        Consumer<Constructor<?>> setup = ctor -> {
            Method m = Method.getMethod(ctor);
            // Each constructor gets its own adapter on the class visitor. No exceptions or generic
            // signature are declared.
            GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC, m, null, null, this.tcvisitor);
            ga.loadThis();
            /*
             * 加载方法参数.
             */
            boolean hasParams = ctor.getParameters().length > 0;
            // loadArgs picks the load opcode and slot for each type, so long and double arguments
            // take their two slots without extra work here.
            if (hasParams) {
                //当参数数量大于0的时候，将所有参数压栈到操作数栈栈顶
                ga.loadArgs(0, ctor.getParameters().length);
            }
            /*
             * 调用父类构造器.
             */

            ga.invokeConstructor(Type.getObjectType(this.classEntity.getSuperclass()) , m);
            /*
             * 代码段结束.
             */

            ga.returnValue();
            ga.endMethod();
        };
        // filterNull skips null array entries. The array is wrapped as a list only so it can be
        // iterated.
        IterableExtensions.filterNull(((List<Constructor<?>>) Conversions.doWrapArray(constructor))).forEach(setup);
        return this;
    }

    /**
     * Opens a method from the entity's access flags and signature string, resolving type names
     * according to isDefaultPackage. The returned CreateMethod emits the body, and the caller
     * finishes it with endMethod() before calling end().
     */
    public CreateMethod method(MethodEntity method) {
        int access = method.getAccess();
        Method defined = Method.getMethod(method.getDefineMethod(), method.isDefaultPackage());
        GeneratorAdapter adapter = new GeneratorAdapter(access, defined, null, null, this.tcvisitor);
        this.ga = adapter;
        CreateMethod m = new CreateMethod(this.classEntity, ga);
        return m;
    }

    /**
     * Call once, after all fields, constructors and methods are complete.
     */
    public CreateClass end() {
        try {
            this.tcvisitor.visitEnd();
            this.bytecode = this.cwriter.toByteArray();
            // A copy of the bytes is written to a new temp file named after the package and class.
            // The file is not returned, and it is deleted when the JVM exits.
            File temp = File.createTempFile(this.classEntity.getPackageName() + "." + this.classEntity.getClassName(), ".class");
            temp.deleteOnExit();
            FileUtils.writeByteArrayToFile(temp, this.bytecode);
            return this;
        } catch (Throwable e) {
            // Checked exceptions, such as an IOException from the temp file, are rethrown without
            // wrapping.
            throw Exceptions.sneakyThrow(e);
        }
    }

    public byte[] toByteArray() {
        return this.bytecode;
    }

    /**
     * Defines the generated bytes under the requested name. loadClass reaches this only when the
     * parent loader cannot find that name. The name must match the class written in the bytes,
     * otherwise defineClass fails.
     */
    @Override
    public Class<?> findClass(String name) {
        LOG.info("执行findClass:{}", name);
        return super.defineClass(name, bytecode, 0, bytecode.length);
    }
}
