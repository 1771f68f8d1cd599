/*
 * Wraps an ASM GeneratorAdapter for one method so that generated code refers to locals and labels
 * by string name instead of by slot index. The constructor opens the method on the given class
 * visitor. newInstance, newArray and store record each named local's slot and type, and loadLocal
 * reads them back. newLables registers labels that mark, goTo, the branch methods and
 * visitTryCatchBlock resolve by key. The rest forward single instructions, so a caller emits code
 * in order and finishes with returnValue and then endMethod.
 */
package cool.taomu.box.asm.aspect2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * 对原有的GeneratorAdapter进行封装
 * 因为原生的GeneratorAdapter的局部变量管理是通过Index下标去管理的
 * 比较麻烦,所以这里对其做了一个封装
 */
@SuppressWarnings("all")
public class FigGeneratorAdapter {
   /**
    * Holds the slot index returned by newLocal, together with the ASM type that picks the load and
    * store opcodes.
    */
   @Accessors
   public static class Variable {
      private int index;
      
      private Type type;
      
      public Variable(final int index, final Type type) {
         super();
         this.index = index;
         this.type = type;
      }
      
      @Pure
      public int getIndex() {
         return this.index;
      }
      
      public void setIndex(final int index) {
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
   
   public interface FigAsm {
      void code(final FigGeneratorAdapter adapter);
   }
   
   /**
    * A name bound once keeps its slot for later store and loadLocal calls.
    */
   private Map<String, FigGeneratorAdapter.Variable> fields = new HashMap<String, FigGeneratorAdapter.Variable>();
   
   private Map<String, Label> labels = new HashMap<String, Label>();
   
   private GeneratorAdapter ga = null;
   
   private MethodVisitor mv = null;
   
   public FigGeneratorAdapter(final int access, final Method method, final String signature, final Type[] exceptions, final ClassVisitor clzVisitor) {
      // Declared exception types become internal names such as java/io/IOException, as visitMethod
      // expects; null means no throws clause.
      String[] exceptionNames = exceptions == null ? null : Arrays.stream(exceptions).map(Type::getInternalName).toArray(String[]::new);
      this.mv = clzVisitor.visitMethod(access, method.getName(), method.getDescriptor(), signature, exceptionNames);
      // Access is passed again so that, for an instance method, argument slots start after this;
      // loadArg and newLocal depend on that layout.
      this.ga = new GeneratorAdapter(access, method, this.mv);
   }
   
   /**
    * The value returned is the label previously held under key, so it is null for a new key; later
    * calls find the new label by key.
    */
   public Label newLables(final String key) {
      return this.labels.put(key, new Label());
   }
   
   public void visitTryCatchBlock(final String start, final String end, final String handler) {
      this.visitTryCatchBlock(start, end, handler, null);
   }
   
   /**
    * All three keys must have been registered with newLables. A null type registers a handler for
    * any throwable, as a finally block does.
    */
   public void visitTryCatchBlock(final String start, final String end, final String handler, final Class<?> type) {
      Label startLabel = this.labels.get(start);
      Label endLabel = this.labels.get(end);
      Label handlerLabel = this.labels.get(handler);
      if (type == null) {
         this.mv.visitTryCatchBlock(startLabel, endLabel, handlerLabel, null);
      } else {
         this.mv.visitTryCatchBlock(startLabel, endLabel, handlerLabel, Type.getType(type).getInternalName());
      }
   }
   
   public void aconst_null() {
      this.ga.visitInsn(Opcodes.ACONST_NULL);
   }
   
   public void mark(final String key) {
      this.ga.mark(this.labels.get(key));
   }
   
   public void goTo(final String key) {
      this.ga.goTo(this.labels.get(key));
   }
   
   /**
    * Emits NEW, DUP and a call to the no-arg constructor, then stores the object in a new local,
    * leaving the stack as it was; type must have that constructor. Returns the variable previously
    * bound to name, which is null the first time.
    */
   public FigGeneratorAdapter.Variable newInstance(final String name, final Class<?> type) {
      Type asmType = Type.getType(type);
      this.ga.newInstance(asmType);
      this.ga.dup();
      this.ga.invokeConstructor(asmType, Method.getMethod("void <init>()"));
      int local = this.ga.newLocal(asmType);
      this.ga.storeLocal(local, asmType);
      return this.fields.put(name, new FigGeneratorAdapter.Variable(local, asmType));
   }
   
   public FigGeneratorAdapter.Variable newArray(final int count, final Class<?> type, final FigGeneratorAdapter.FigAsm block) {
      return this.newArray(null, count, type, block);
   }
   
   /**
    * Creates an array of count elements of type. block runs with the array on top and must leave
    * it there, for example dup, index, value, AASTORE per element. Without a name, the array stays
    * on the stack for the next instruction.
    */
   public FigGeneratorAdapter.Variable newArray(final String name, final int count, final Class<?> type, final FigGeneratorAdapter.FigAsm block) {
      Type asmType = Type.getType(type);
      this.ga.push(count);
      this.ga.newArray(asmType);
      block.code(this);
      int local = this.ga.newLocal(asmType);
      if (name != null) {
         this.ga.storeLocal(local, asmType);
         return this.fields.put(name, new FigGeneratorAdapter.Variable(local, asmType));
      }
      return null;
   }
   
   public FigGeneratorAdapter.Variable store(final String name) {
      return this.store(name, Object.class);
   }
   
   public FigGeneratorAdapter.Variable store(final String name, final Class<?> type) {
      Type asmType = Type.getType(type);
      // A slot is allocated even if name is already bound; a bound name keeps its own slot and
      // type, and the value on top of the stack is stored there.
      int local = this.ga.newLocal(asmType);
      FigGeneratorAdapter.Variable variable = this.fields.getOrDefault(name, new FigGeneratorAdapter.Variable(local, asmType));
      this.ga.storeLocal(variable.index, variable.type);
      return this.fields.put(name, variable);
   }
   
   public void ifnull(final String label) {
      this.ga.ifNull(this.labels.get(label));
   }
   
   public void ifnonnull(final String label) {
      this.ga.ifNonNull(this.labels.get(label));
   }
   
   /**
    * Pops two references and jumps when they are the same object.
    */
   public void ifacmpeq(final String label) {
      this.ga.ifCmp(Type.getType(Object.class), GeneratorAdapter.EQ, this.labels.get(label));
   }
   
   /**
    * name must already be bound; otherwise variable is null and a NullPointerException follows.
    */
   public void loadLocal(final String name) {
      FigGeneratorAdapter.Variable variable = this.fields.get(name);
      this.ga.loadLocal(variable.index, variable.type);
   }
   
   public void athrow() {
      this.ga.throwException();
   }
   
   /**
    * ASM parses method text such as "void setArguments(Object[])". With defaultPackage false, an
    * unqualified name like Object becomes java.lang.Object; with true, slash-written names are
    * kept as given.
    */
   public void invokeVirtual(final Class<?> type, final String method, final boolean defaultPackage) {
      this.ga.invokeVirtual(Type.getType(type), Method.getMethod(method, defaultPackage));
   }
   
   public void invokeVirtual(final Class<?> type, final String method) {
      this.invokeVirtual(type, method, false);
   }
   
   public void invokeVirtual(final Class<?> type, final java.lang.reflect.Method method) {
      this.ga.invokeVirtual(Type.getType(type), Method.getMethod(method));
   }
   
   public void invokeStatic(final Class<?> type, final String method, final boolean defaultPackage) {
      this.ga.invokeStatic(Type.getType(type), Method.getMethod(method, defaultPackage));
   }
   
   public void invokeStatic(final Class<?> type, final String method) {
      this.invokeStatic(type, method, false);
   }
   
   public void dup() {
      this.ga.dup();
   }
   
   public void push(final Class<?> type) {
      this.ga.push(Type.getType(type));
   }
   
   public void push(final Type type) {
      this.ga.push(type);
   }
   
   public void push(final String value) {
      this.ga.push(value);
   }
   
   public void push(final int value) {
      this.ga.push(value);
   }
   
   /**
    * Emits the return opcode that matches the method's return type, so the value on top must have
    * that type.
    */
   public void returnValue() {
      this.ga.returnValue();
   }
   
   public void endMethod() {
      this.ga.endMethod();
   }
   
   /**
    * ASM emits no cast when type is Object.
    */
   public void checkCast(final Class<?> type) {
      this.ga.checkCast(Type.getType(type));
   }
   
   public void visitInsn(final int opcode) {
      this.ga.visitInsn(opcode);
   }
   
   public void visitVarInsn(final int opcode, final int var) {
      this.ga.visitVarInsn(opcode, var);
   }
   
   /**
    * index counts declared parameters only, skipping this; ASM accounts for long and double taking
    * two slots.
    */
   public void loadArg(final int index) {
      this.ga.loadArg(index);
   }
}
