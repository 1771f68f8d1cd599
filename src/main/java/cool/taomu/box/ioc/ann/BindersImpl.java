/*
 * Implements the Binders annotation interface as a plain object so its values can be built and
 * changed at run time. The constructor sets only the Binder array; properties, installs,
 * dependence and the extra dependenceBind field stay null until their setters are called. The
 * annotation accessors and the getters return the stored arrays themselves, not copies. Equality
 * and hashing cover all five fields.
 */
package cool.taomu.box.ioc.ann;

import com.google.inject.Module;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Arrays;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.EqualsHashCode;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@EqualsHashCode
@ToString
@Accessors
public class BindersImpl implements Binders, Serializable {
	
	/**
	 * Any Binders value read back from this object has null properties, installs and dependence,
	 * not the annotation's empty defaults.
	 */
	public BindersImpl(Binder[] value) {
		super();
		this.value = value;
	}
	private Binder[] value;
	
	private String properties;
	
	private Class<? extends Module>[] installs;
	
	private String[] dependence;

	/**
	 * Has no counterpart among the Binders attributes, so it is reachable only through its getter
	 * and setter.
	 */
	private Binders[] dependenceBind;
	
	@Override
	public Class<? extends Annotation> annotationType() {
		// Reports Binders.class, so code that inspects annotation types treats this object like
		// the real annotation.
		return Binders.class;
	}

	@Override
	public Binder[] value() {
		return value;
	}

	@Override
	public String properties() {
		return properties;
	}

	@Override
	public Class<? extends Module>[] installs() {
		return installs;
	}

	@Override
	public String[] dependence() {
		return dependence;
	}

	@Override
	@Pure
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Only another BindersImpl can be equal; a Binders read from a class through reflection
		// has a different class, so comparing against it returns false here.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BindersImpl other = (BindersImpl) obj;
		if (value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!Arrays.deepEquals(value, other.value)) {
			return false;
		}
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!properties.equals(other.properties)) {
			return false;
		}
		if (installs == null) {
			if (other.installs != null) {
				return false;
			}
		} else if (!Arrays.deepEquals(installs, other.installs)) {
			return false;
		}
		if (dependence == null) {
			if (other.dependence != null) {
				return false;
			}
		} else if (!Arrays.deepEquals(dependence, other.dependence)) {
			return false;
		}
		if (dependenceBind == null) {
			if (other.dependenceBind != null) {
				return false;
			}
		} else if (!Arrays.deepEquals(dependenceBind, other.dependenceBind)) {
			return false;
		}
		return true;
	}

	@Override
	@Pure
	public int hashCode() {
		// Uses the same fields and null handling as equals, so equal objects hash alike. With
		// every field null, the result is 1, then 31, 961, 29791, 923521, and finally 31 × 923521
		// = 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result + (value == null ? 0 : Arrays.deepHashCode(value));
		result = prime * result + (properties == null ? 0 : properties.hashCode());
		result = prime * result + (installs == null ? 0 : Arrays.deepHashCode(installs));
		result = prime * result + (dependence == null ? 0 : Arrays.deepHashCode(dependence));
		return prime * result + (dependenceBind == null ? 0 : Arrays.deepHashCode(dependenceBind));
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("value", value);
		b.add("properties", properties);
		b.add("installs", installs);
		b.add("dependence", dependence);
		b.add("dependenceBind", dependenceBind);
		return b.toString();
	}

	@Pure
	public Binder[] getValue() {
		return value;
	}

	public void setValue(Binder[] value) {
		this.value = value;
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

	@Pure
	public String[] getDependence() {
		return dependence;
	}

	public void setDependence(String[] dependence) {
		this.dependence = dependence;
	}

	@Pure
	public Binders[] getDependenceBind() {
		return dependenceBind;
	}

	public void setDependenceBind(Binders[] dependenceBind) {
		this.dependenceBind = dependenceBind;
	}
}
