/*
 * Emits the body of one generated method through an ASM GeneratorAdapter, as chained calls that
 * each append instructions and return the same object. Most helpers map directly to stack
 * operations: loading this, constants, fields and named locals, creating objects, casting and
 * invoking. Owners and signatures come from a MethodEntity, a Class or a name string, and the
 * generated class's own name is the default owner. buildArguments packs arguments into an Object
 * array, and buildReturnValue turns an Object result into the declared return type.
 */
package cool.taomu.box.asm;

import com.google.common.base.Objects;

import cool.taomu.box.asm.entity.ClassEntity;
import cool.taomu.box.asm.entity.FieldEntity;
import cool.taomu.box.asm.entity.MethodEntity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.StringExtensions;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

@Accessors
public class CreateMethod {

    /**
     * Callback that emits instructions into the given CreateMethod; setField uses it to push the
     * value to store.
     */
    public interface Instruct {
        void coding(CreateMethod target);
    }

    @Accessors
    public static final class Variable {
        /**
         * Local variable slot returned by newLocal.
         */
        private Integer index;

        /**
         * Decides which load and store opcodes are used for the slot.
         */
        private Type type;

        public Variable(Integer index, Type type) {
            this.index = index;
            this.type = type;
        }

        @Pure
        public Integer getIndex() {
            return this.index;
        }

        public void setIndex(final Integer index) {
            this.index = index;
        }

        @Pure
        public Type getType() {
            return this.type;
        }

        public void setType(final Type type) {
            this.type = type;
        }
    }

    /**
     * Adapter for the method being built; every helper appends to it.
     */
    private GeneratorAdapter ga;

    private ClassEntity classEntity;

    /**
     * Dotted name of the generated class, which helpers convert to slashes before use. For
     * example, package a.b and class C give a.b.C, which is used as a/b/C.
     */
    private String internalName;

    /**
     * Maps names given to store() to their slots, for this method only.
     */
    private final ConcurrentHashMap<String, Variable> localVariable = new ConcurrentHashMap<>();

    public CreateMethod(ClassEntity classEntity, GeneratorAdapter ga) {
        this.ga = ga;
        this.classEntity = classEntity;
        this.internalName = IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.newArrayList(classEntity.getPackageName(), classEntity.getClassName())), ".");
    }

    /**
     * Records a private inner-class entry named name$num, with no outer class or simple name; for
     * example, Foo and 1 give Foo$1. It goes straight to the class writer, so debug tracing does
     * not print it.
     */
    public void innerClass(String name, int num) {
        this.classEntity.getCwriter().visitInnerClass(IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.newArrayList(new Object[]{name, num})), "$"), null, null, Opcodes.ACC_PRIVATE);
    }

    /**
     * With a reflected Method, the owner is the entity's internal name with dots turned into
     * slashes, and the descriptor comes from the Method. Without one, the signature string is
     * parsed and the owner defaults to the generated class.
     */
    public CreateMethod invokeVirtual(MethodEntity method) {
        Method reflected = method.getMethod();
        if (reflected != null) {
            this.ga.invokeVirtual(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(reflected));
        }else {
            String internalName = this.internalName.replace(".", "/");
            // A non-empty internal name on the entity replaces the default and is used exactly as
            // given, with no dot replacement.
            if (!StringExtensions.isNullOrEmpty(method.getInternalName())) {
                internalName = method.getInternalName();
            }
            this.ga.invokeVirtual(Type.getObjectType(internalName), org.objectweb.asm.commons.Method.getMethod(method.getDefineMethod(), method.isDefaultPackage()));
        }
        return this;
    }

    /**
     * A null or empty signature string selects the reflected Method; otherwise the string is used
     * even if a Method is also set. invokeStatic and invokeSpecial below make the same choice.
     */
    public CreateMethod invokeInterface(MethodEntity method) {
        boolean isEmpty = StringExtensions.isNullOrEmpty(method.getDefineMethod());
        if (isEmpty) {
            this.ga.invokeInterface(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method.getMethod()));
        } else {

            this.ga.invokeInterface(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method.getDefineMethod(), method.isDefaultPackage()));
        }
        return this;
    }

    public CreateMethod invokeStatic(MethodEntity method) {

        boolean isEmpty = StringExtensions.isNullOrEmpty(method.getDefineMethod());
        if (isEmpty) {
            this.ga.invokeStatic(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method.getMethod()));
        } else {
            this.ga.invokeStatic(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method.getDefineMethod(), method.isDefaultPackage()));
        }
        return this;
    }

    /**
     * Emits INVOKESPECIAL on the owner. The receiver and the arguments must already be on the
     * stack.
     */
    public CreateMethod invokeSpecial(MethodEntity method) {

        boolean isEmpty = StringExtensions.isNullOrEmpty(method.getDefineMethod());
        if (isEmpty) {
            this.ga.invokeConstructor(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method.getMethod()));
        } else {
            this.ga.invokeConstructor(Type.getObjectType(method.getInternalName().replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method.getDefineMethod(), method.isDefaultPackage()));
        }
        return this;
    }

    /**
     * type is a field descriptor, not a class name. For example, System.out needs owner
     * java.lang.System and type Ljava/io/PrintStream;.
     */
    public CreateMethod getStatic(String internalName, String name, String type) {
        this.ga.getStatic(Type.getObjectType(internalName.replace(".", "/")), name, Type.getType(type));
        return this;
    }

    /**
     * Reads a field of the generated class on the current instance, so it applies only to instance
     * fields.
     */
    public CreateMethod getField(FieldEntity field) {
        //引用自己
        this.ga.loadThis();
        this.ga.getField(Type.getObjectType(this.internalName.replace(".", "/")), field.getName(), Type.getType(field.getDescriptor()));
        return this;
    }

    /**
     * PUTFIELD needs the object below the value, so this is pushed first. The callback must then
     * push exactly one value of the field's type.
     */
    public CreateMethod setField(FieldEntity field, CreateMethod.Instruct is) {
        //ALOAD 0
        this.ga.loadThis();
        //参数加载到栈顶,可以加载指令
        if (is!=null) {
            is.coding(this);
        }
        //PUTFIELD
        this.ga.putField(Type.getObjectType(this.internalName.replace(".", "/")), field.getName(), Type.getType(field.getDescriptor()));
        return this;
    }

    /**
     * Pops the top of the stack into a new local slot of the class's type and records it under
     * name. Reusing a name maps it to the new slot, and the old slot stays allocated.
     */
    public CreateMethod store(String name, Class<?> zlass) {
        Type type = Type.getType(zlass);
        int index = this.ga.newLocal(type);
        this.ga.storeLocal(index, type);
        Variable variable = new Variable(Integer.valueOf(index), type);
        localVariable.put(name, variable);
        return this;
    }

    /**
     * A name that was never stored emits no instruction.
     */
    public CreateMethod load(String name) {
        boolean hasVariable = this.localVariable.containsKey(name);
        if (hasVariable) {
            Variable local = localVariable.get(name);
            this.ga.loadLocal(local.index, local.type);
        }
        return this;
    }

    public CreateMethod This() {
        this.ga.loadThis();
        return this;
    }

    public CreateMethod pop() {
        this.ga.pop();
        return this;
    }

    /**
     * push chooses the shortest form for each constant, for example ICONST, BIPUSH, SIPUSH or LDC
     * for ints. These overloads are reached through ldc().
     */
    protected CreateMethod _ldc(Type type) {
        this.ga.push(type);
        return this;
    }

    protected CreateMethod _ldc(String value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(int value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(long value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(short value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(double value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(float value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(boolean value) {
        this.ga.push(value);
        return this;
    }

    protected CreateMethod _ldc(char value) {
        this.ga.push(value);
        return this;
    }

    /**
     * Only allocates the object. dup and a constructor call through invokeSpecial must follow
     * before it can be used.
     */
    public CreateMethod NEW(Class<?> zlass) {
        this.ga.newInstance(Type.getType(zlass));
        return this;
    }

    public CreateMethod dup() {
        this.ga.dup();
        return this;
    }

    public CreateMethod returnValue() {
        this.ga.returnValue();
        return this;
    }

    /**
     * Call last, after the return instruction.
     */
    public CreateMethod endMethod() {
        this.ga.endMethod();
        return this;
    }

    public CreateMethod checkCast(Class<?> type) {
        this.ga.checkCast(Type.getType(type));
        return this;
    }


    /**
     * Class.getName gives a dotted name, which is turned into a slash internal name below.
     */
    public CreateMethod invokeVirtual(Class<?> zlass, String method) {
        return invokeVirtual(zlass.getName(), method);
    }

    public CreateMethod invokeVirtual(String internalName, String method) {
        return invokeVirtual(internalName, method , true );
    }

    /**
     * method is an ASM signature string such as "int intValue()". With defaultPackage true,
     * unqualified class names are used unchanged; with false, java/lang/ is prefixed.
     */
    public CreateMethod invokeVirtual(String internalName, String method , boolean defaultPackage) {
        this.ga.invokeVirtual(Type.getObjectType(internalName.replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method , defaultPackage));
        return this;
    }

    /**
     * Converts the Object on top of the stack to m's return type. Primitives are cast to their
     * wrapper and unboxed, void leaves the stack unchanged, and any other type gets a CHECKCAST.
     * For a long return this emits CHECKCAST java/lang/Long, then INVOKEVIRTUAL longValue()J. The
     * matched flag makes the checks mutually exclusive.
     */
    public CreateMethod buildReturnValue(Method m) {
        boolean matched = false;
        //是否为int类型
        Class<?> returnType = m.getReturnType();
        if (Objects.equal(returnType, int.class)) {
            matched = true;
            checkCast(Integer.class);
            invokeVirtual(Integer.class, "int intValue()");
        }
        if (!matched) {
            //是否为long类型
            if (Objects.equal(returnType, long.class)) {
                matched = true;
                checkCast(Long.class);
                invokeVirtual(Long.class, "long longValue()");
            }
        }
        if (!matched) {
            //是否为double类型
            if (Objects.equal(returnType, double.class)) {
                matched = true;
                checkCast(Double.class);
                invokeVirtual(Double.class, "double doubleValue()");
            }
        }
        if (!matched) {
            //是否为float类型
            if (Objects.equal(returnType, float.class)) {
                matched = true;
                checkCast(Float.class);
                invokeVirtual(Float.class, "float floatValue()");
            }
        }
        if (!matched) {
            //是否为boolean类型
            if (Objects.equal(returnType, boolean.class)) {
                matched = true;
                checkCast(Boolean.class);
                invokeVirtual(Boolean.class, "boolean booleanValue()");
            }
        }
        if (!matched) {
            //是否为short类型
            if (Objects.equal(returnType, short.class)) {
                matched = true;
                checkCast(Short.class);
                invokeVirtual(Short.class, "short shortValue()");
            }
        }
        if (!matched) {
            //是否为char类型
            if (Objects.equal(returnType, char.class)) {
                matched = true;
                checkCast(Character.class);
                invokeVirtual(Character.class, "char charValue()");
            }
        }
        if (!matched) {
            //是否为byte类型
            if (Objects.equal(returnType, byte.class)) {
                matched = true;
                checkCast(Byte.class);
                invokeVirtual(Byte.class, "byte byteValue()");
            }
        }

        if (!matched) {
            //是否为void类型
            if (Objects.equal(returnType, void.class)) {
                matched = true;
            }
        }
        // Reached for reference types, including arrays.
        if (!matched) {
            checkCast(m.getReturnType());
        }
        return this;
    }

    /**
     * With arguments, it expects an Object array on top of the stack and fills element i with
     * argument i, boxing primitives; the array reference stays on the stack afterwards. With no
     * arguments it pushes null instead. For (int, String) it emits DUP, ICONST_0, ILOAD 1,
     * Integer.valueOf, AASTORE, then DUP, ICONST_1, ALOAD 2, AASTORE.
     */
    public CreateMethod buildArguments(org.objectweb.asm.commons.Method method) {
        boolean hasArgs =  method.getArgumentTypes().length > 0;
        if (hasArgs) {
            //迭代所有参数并变成包装类
            for (int index = 0; index < method.getArgumentTypes().length; index++) {
                // AASTORE consumes the array, index and value, so the DUP keeps the array for the
                // next element.
                this.ga.dup();
                this.ga.push(index);
                String descriptor = method.getArgumentTypes()[index].getDescriptor();
                if (descriptor!=null) {
                    switch (descriptor) {
							case "Z":{
								this.ga.loadArg(index);
								// The signature gives the boxed return type with slashes, and
								// defaultPackage true keeps it as written.
								invokeStatic(Boolean.class, "java/lang/Boolean valueOf(boolean)");
								break;
							}
							case "C":{
								this.ga.loadArg(index);
								invokeStatic(Character.class, "java/lang/Character valueOf(char)");
								break;
							}
							case "B":{
								this.ga.loadArg(index);
								invokeStatic(Byte.class, "java/lang/Byte valueOf(byte)");
								break;
							}
							case "S":{
								this.ga.loadArg(index);
								invokeStatic(Short.class, "java/lang/Short valueOf(short)");
								break;
							}
							case "I":{
								this.ga.loadArg(index);
								invokeStatic(Integer.class, "java/lang/Integer valueOf(int)");
								break;
							}
							case "F":{
								this.ga.loadArg(index);
								invokeStatic(Float.class, "java/lang/Float valueOf(float)");
								break;
							}
							case "J":{
								this.ga.loadArg(index);
								invokeStatic(Long.class, "java/lang/Long valueOf(long)");
								break;
							}
							case "D":{
								this.ga.loadArg(index);
								invokeStatic(Double.class, "java/lang/Double valueOf(double)");
								break;
							}
							default:
								// Reference arguments are loaded by argument index; loadArg finds
								// the slot past this and the two slots of each long or double.
								this.ga.loadArg(index);

						}
                }else {
                    this.ga.visitVarInsn(Opcodes.ALOAD, index+1);
                }
                this.ga.visitInsn(Opcodes.AASTORE);
            }
        } else {
            this.ga.visitInsn(Opcodes.ACONST_NULL);
        }

        return this;
    }

    /**
     * Takes the owner from a Class and uses unqualified names in the signature as written.
     */
    public CreateMethod invokeStatic(Class<?> type, String method) {
        return invokeStatic(type.getName(), method, true);
    }

    public CreateMethod invokeStatic(String internalName, String method, boolean defaultPackage) {
        this.ga.invokeStatic(Type.getObjectType(internalName.replace(".", "/")), org.objectweb.asm.commons.Method.getMethod(method, defaultPackage));
        return this;
    }

    /**
     * Sends a boxed constant to the matching push overload. A Byte, null or any other type falls
     * through to the exception; for example, ldc(null) reports [null].
     */
    public CreateMethod ldc(Object value) {
        if (value instanceof Double) {
            return _ldc(((double) value));
        }
        if (value instanceof Float) {
            return _ldc(((float) value));
        }
        if (value instanceof Integer) {
            return _ldc(((int) value));
        }
        if (value instanceof Long) {
            return _ldc(((long) value));
        }
        if (value instanceof Short) {
            return _ldc(((short) value));
        }
        if (value instanceof Boolean) {
            return _ldc(((boolean) value));
        }
        if (value instanceof Character) {
            return _ldc(((char) value));
        }
        if (value instanceof String) {
            return _ldc(((String) value));
        }
        if (value instanceof Type) {
            return _ldc(((Type) value));
        }
        throw new IllegalArgumentException("Unhandled parameter types: " + Arrays.<Object>asList(value).toString());
    }

    @Pure
    public GeneratorAdapter getGa() {
        return this.ga;
    }

    public void setGa(final GeneratorAdapter ga) {
        this.ga = ga;
    }

    @Pure
    public ClassEntity getClassEntity() {
        return this.classEntity;
    }

    public void setClassEntity(final ClassEntity classEntity) {
        this.classEntity = classEntity;
    }

    @Pure
    public String getInternalName() {
        return this.internalName;
    }

    public void setInternalName(final String internalName) {
        this.internalName = internalName;
    }

    /**
     * Returns the live map, so entries added through it are visible to load().
     */
    @Pure
    public ConcurrentHashMap<String, Variable> getLocalVariable() {
        return this.localVariable;
    }
}
