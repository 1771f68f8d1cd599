/*
 * Holds a mutable list of BindersEntity values; the constructor and setter store the given
 * reference and the getter returns that same list.
 */
package cool.taomu.box.ioc.entity;

import java.util.List;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class BoxEntity {
	private List<BindersEntity> values;

	public BoxEntity(List<BindersEntity> values) {
		this.values = values;
	}

	@Pure
	public List<BindersEntity> getValues() {
		return values;
	}

	public void setValues(List<BindersEntity> values) {
		this.values = values;
	}

}
