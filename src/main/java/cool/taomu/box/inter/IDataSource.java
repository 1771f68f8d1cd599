/*
 * Supplies one resource whose type is chosen by the caller.
 */
package cool.taomu.box.inter;

public interface IDataSource {

	<T> T resource();

}
