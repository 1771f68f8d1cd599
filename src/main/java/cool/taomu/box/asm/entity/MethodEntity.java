/*
 * Describes a single method for bytecode work: its access flags, the owning class name, and either
 * a textual definition or a reflective Method. The string constructors set the definition and
 * leave method null, while the Class/Method constructor sets method and leaves the definition
 * null. Readers should therefore expect one of the two to be null. The default-package flag is
 * false unless a constructor is given it.
 */
package cool.taomu.box.asm.entity;

import java.lang.reflect.Method;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;
import org.objectweb.asm.Opcodes;

@Accessors
@ToString
public class MethodEntity {

    //方法的访问权限
    private int access = Opcodes.ACC_PUBLIC;
    //该方法所屬类的名称
    private String internalName;
    //方法定义
    private String defineMethod = null;
    //是否为默认修饰符
    private boolean defaultPackage = false;

    private Method method = null;

    public MethodEntity(String defineMethod) {
        this(defineMethod, false);
    }

    public MethodEntity(String defineMethod, boolean defaultPackage) {
        super();
        this.defaultPackage = defaultPackage;
        this.defineMethod = defineMethod;
    }

    public MethodEntity(String internalName, String defineMethod) {
        super();
        this.defineMethod = defineMethod;
        this.internalName = internalName;
    }

    public MethodEntity(String internalName, String defineMethod, boolean defaultPackage) {
        super();
        this.defaultPackage = defaultPackage;
        this.defineMethod = defineMethod;
        this.internalName = internalName;
    }

    /**
     * Leaves defineMethod null and defaultPackage false.
     */
    public MethodEntity(Class<?> clazz, Method method) {
        super();
        // Class.getName gives the dotted binary name, e.g. java.lang.String, not a slash-separated
        // form.
        this.internalName = clazz.getName();
        this.method = method;
    }

    @Pure
    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    @Pure
    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    @Pure
    public String getDefineMethod() {
        return defineMethod;
    }

    public void setDefineMethod(String defineMethod) {
        this.defineMethod = defineMethod;
    }

    @Pure
    public boolean isDefaultPackage() {
        return defaultPackage;
    }

    public void setDefaultPackage(boolean defaultPackage) {
        this.defaultPackage = defaultPackage;
    }

    @Pure
    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    @Override
    @Pure
    public String toString() {
        // Lists all five fields, including whichever of defineMethod and method is null.
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("access", access);
        b.add("internalName", internalName);
        b.add("defineMethod", defineMethod);
        b.add("defaultPackage", defaultPackage);
        b.add("method", method);
        return b.toString();
    }

}
