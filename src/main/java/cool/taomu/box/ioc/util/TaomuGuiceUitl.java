package cool.taomu.box.ioc.util;

import cool.taomu.box.ioc.ann.Binders;
import cool.taomu.box.ioc.entity.BindersEntity;

/**
 * Turns binder annotations into the entities that TaomuGuiceModule builds modules from.
 */
public class TaomuGuiceUitl {
	private TaomuGuiceUitl() {
	}

	public static BindersEntity toBinders(Binders binders) {
		// The three Binders members are copied as they are. No defaults are filled in here.
		return new BindersEntity(binders.value(), binders.properties(), binders.installs());
	}
}
