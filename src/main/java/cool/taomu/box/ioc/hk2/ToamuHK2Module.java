/*
 * Empty class with no members, fields or behaviour of its own.
 */
package cool.taomu.box.ioc.hk2;

public class ToamuHK2Module {
}
