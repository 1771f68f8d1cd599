/*
 * Declares three scope constants, None, NO_SCOPE and SINGLETON, with no behaviour.
 */
package cool.taomu.box.ioc.entity;

public enum Scope {
	/**
	 * 无域
	 */
	None
	, NO_SCOPE
	, SINGLETON
	;
}
