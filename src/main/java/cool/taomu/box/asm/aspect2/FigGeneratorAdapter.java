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
   
   private Map<String, FigGeneratorAdapter.Variable> fields = new HashMap<String, FigGeneratorAdapter.Variable>();
   
   private Map<String, Label> labels = new HashMap<String, Label>();
   
   private GeneratorAdapter ga = null;
   
   private MethodVisitor mv = null;
   
   public FigGeneratorAdapter(final int access, final Method method, final String signature, final Type[] exceptions, final ClassVisitor clzVisitor) {
      String[] exceptionNames = exceptions == null ? null : Arrays.stream(exceptions).map(Type::getInternalName).toArray(String[]::new);
      this.mv = clzVisitor.visitMethod(access, method.getName(), method.getDescriptor(), signature, exceptionNames);
      GeneratorAdapter _generatorAdapter = new GeneratorAdapter(access, method, this.mv);
      this.ga = _generatorAdapter;
   }
   
   /**
    * Map.put returns the label previously under this key, not the new one. The result is null for
    * a fresh key, and the new label can only be reached by name.
    */
   public Label newLables(final String key) {
      Label _label = new Label();
      return this.labels.put(key, _label);
   }
   
   public void visitTryCatchBlock(final String start, final String end, final String handler) {
      this.visitTryCatchBlock(start, end, handler, null);
   }
   
   /**
    * A null type registers a handler for any throwable, as a finally block does.
    */
   public void visitTryCatchBlock(final String start, final String end, final String handler, final Class<?> type) {
      Label _get = this.labels.get(start);
      Label _get_1 = this.labels.get(end);
      Label _get_2 = this.labels.get(handler);
      if (type == null) {
         this.mv.visitTryCatchBlock(_get, _get_1, _get_2, null);
      } else {
         String _internalName = Type.getType(type).getInternalName();
         this.mv.visitTryCatchBlock(_get, _get_1, _get_2, _internalName);
      }
   }
   
   public void aconst_null() {
      this.ga.visitInsn(Opcodes.ACONST_NULL);
   }
   
   public void mark(final String key) {
      Label _get = this.labels.get(key);
      this.ga.mark(_get);
   }
   
   public void goTo(final String key) {
      Label _get = this.labels.get(key);
      this.ga.goTo(_get);
   }
   
   /**
    * Calls only the no-arg constructor and stores the object in a new local. The return value is
    * the variable previously under this name, usually null.
    */
   public FigGeneratorAdapter.Variable newInstance(final String name, final Class<?> type) {
      FigGeneratorAdapter.Variable result = null;
      Type _type = Type.getType(type);
      this.ga.newInstance(_type);
      this.ga.dup();
      Method _method = Method.getMethod("void <init>()");
      this.ga.invokeConstructor(_type, _method);
      int _newLocal = this.ga.newLocal(_type);
      this.ga.storeLocal(_newLocal, _type);
      FigGeneratorAdapter.Variable _variable = new FigGeneratorAdapter.Variable(_newLocal, _type);
      result = this.fields.put(name, _variable);
      return result;
   }
   
   /**
    * Without a name the array stays on the operand stack for the caller to use. A local slot is
    * still reserved.
    */
   public FigGeneratorAdapter.Variable newArray(final int count, final Class<?> type, final FigGeneratorAdapter.FigAsm block) {
      return this.newArray(null, count, type, block);
   }
   
   public FigGeneratorAdapter.Variable newArray(final String name, final int count, final Class<?> type, final FigGeneratorAdapter.FigAsm block) {
      FigGeneratorAdapter.Variable result = null;
      Type _type = Type.getType(type);
      this.ga.push(count);
      this.ga.newArray(_type);
      // The block runs while the new array is on top of the stack, so it must leave it there, for
      // example by using dup before each store.
      block.code(this);
      int _newLocal = this.ga.newLocal(_type);
      FigGeneratorAdapter.Variable _ifResult = null;
      // The array is stored only when a name is given. The return value is the variable this name
      // replaced, not the new one.
      if ((name != null)) {
         FigGeneratorAdapter.Variable _blockResult = null;
         this.ga.storeLocal(_newLocal, _type);
         FigGeneratorAdapter.Variable _variable = new FigGeneratorAdapter.Variable(_newLocal, _type);
         _blockResult = this.fields.put(name, _variable);
         _ifResult = _blockResult;
      }
      result = _ifResult;
      return result;
   }
   
   public FigGeneratorAdapter.Variable store(final String name) {
      return this.store(name, Object.class);
   }
   
   public FigGeneratorAdapter.Variable store(final String name, final Class<?> type) {
      FigGeneratorAdapter.Variable result = null;
      Type _type = Type.getType(type);
      // A slot is reserved even when the name already exists. In that case the existing slot and
      // type are reused.
      int _newLocal = this.ga.newLocal(_type);
      FigGeneratorAdapter.Variable _variable = new FigGeneratorAdapter.Variable(_newLocal, _type);
      FigGeneratorAdapter.Variable variable = this.fields.getOrDefault(name, _variable);
      this.ga.storeLocal(variable.index, variable.type);
      result = this.fields.put(name, variable);
      return result;
   }
   
   public void ifnull(final String label) {
      Label _get = this.labels.get(label);
      this.ga.ifNull(_get);
   }
   
   public void ifnonnull(final String label) {
      Label _get = this.labels.get(label);
      this.ga.ifNonNull(_get);
   }
   
   /**
    * Compares two references for identity, not through equals.
    */
   public void ifacmpeq(final String label) {
      Type _type = Type.getType(Object.class);
      Label _get = this.labels.get(label);
      this.ga.ifCmp(_type, GeneratorAdapter.EQ, _get);
   }
   
   /**
    * Throws NullPointerException for a name that was never stored.
    */
   public void loadLocal(final String name) {
      FigGeneratorAdapter.Variable variable = this.fields.get(name);
      this.ga.loadLocal(variable.index, variable.type);
   }
   
   public void athrow() {
      this.ga.throwException();
   }
   
   public void invokeVirtual(final Class<?> type, final String method, final boolean defaultPackage) {
      Type _type = Type.getType(type);
      Method _method = Method.getMethod(method, defaultPackage);
      this.ga.invokeVirtual(_type, _method);
   }
   
   public void invokeVirtual(final Class<?> type, final String method) {
      this.invokeVirtual(type, method, false);
   }
   
   public void invokeVirtual(final Class<?> type, final java.lang.reflect.Method method) {
      Type _type = Type.getType(type);
      Method _method = Method.getMethod(method);
      this.ga.invokeVirtual(_type, _method);
   }
   
   public void invokeStatic(final Class<?> type, final String method, final boolean defaultPackage) {
      Type _type = Type.getType(type);
      Method _method = Method.getMethod(method, defaultPackage);
      this.ga.invokeStatic(_type, _method);
   }
   
   public void invokeStatic(final Class<?> type, final String method) {
      this.invokeStatic(type, method, false);
   }
   
   public void dup() {
      this.ga.dup();
   }
   
   public void push(final Class<?> type) {
      Type _type = Type.getType(type);
      this.ga.push(_type);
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
   
   public void returnValue() {
      this.ga.returnValue();
   }
   
   public void endMethod() {
      this.ga.endMethod();
   }
   
   public void checkCast(final Class<?> type) {
      Type _type = Type.getType(type);
      this.ga.checkCast(_type);
   }
   
   public void visitInsn(final int opcode) {
      this.ga.visitInsn(opcode);
   }
   
   public void visitVarInsn(final int opcode, final int var) {
      this.ga.visitVarInsn(opcode, var);
   }
   
   public void loadArg(final int index) {
      this.ga.loadArg(index);
   }
}
