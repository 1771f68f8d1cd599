/*
 * Holds the four values ASM needs to declare one field: access flags, name, type descriptor and an
 * optional constant value, with getters, setters and a toString listing all four.
 * CreateClass.field takes it, as in CreateClassTest, where a constant of 7 on a static final int
 * field reads back as 7.
 */
package cool.taomu.box.asm.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Describes one field of a class built with ASM.
 */
@Accessors
@ToString
public class FieldEntity {

    //字段的访问权限
    private int access;
    //字段名称
    private String name;
    //字段类型描述符
    private String descriptor;
    //常量值,没有时为null
    private Object value;

    /**
     * access combines Opcodes flags with |, e.g. ACC_PUBLIC | ACC_STATIC | ACC_FINAL; descriptor
     * is a JVM descriptor such as Ljava/lang/String; or I; value stays null when the field has no
     * constant.
     */
    public FieldEntity(int access, String name, String descriptor, Object value) {
        super();
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.value = value;
    }

    @Pure
    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    @Pure
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Pure
    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    @Pure
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("access", access);
        b.add("name", name);
        b.add("descriptor", descriptor);
        b.add("value", value);
        return b.toString();
    }
}
