/*
 * Carries one Binders group: the Binder rules, a properties path and Module classes to install,
 * which TaomuGuiceUitl.toBinders copies straight from the annotation. The getters, setters and
 * toString only expose these three fields.
 */
package cool.taomu.box.ioc.entity;

import com.google.inject.Module;

import cool.taomu.box.ioc.ann.Binder;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * One group of bindings as read from a Binders annotation; properties and installs may be null.
 */
@Accessors
@ToString
public class BindersEntity {
	//绑定规则
	private Binder[] values;
	//properties文件路径
	private String properties;
	//需要安装的Module
	private Class<? extends Module>[] installs;

	/**
	 * The arrays are stored as given, not copied, so a later change to the caller's array shows
	 * through getValues and getInstalls.
	 */
	public BindersEntity(Binder[] values, String properties, Class<? extends Module>[] installs) {
		super();
		this.values = values;
		this.properties = properties;
		this.installs = installs;
	}

	@Pure
	public Binder[] getValues() {
		return values;
	}

	public void setValues(Binder[] values) {
		this.values = values;
	}

	@Pure
	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	@Pure
	public Class<? extends Module>[] getInstalls() {
		return installs;
	}

	public void setInstalls(Class<? extends Module>[] installs) {
		this.installs = installs;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("values", values);
		b.add("properties", properties);
		b.add("installs", installs);
		return b.toString();
	}
}
