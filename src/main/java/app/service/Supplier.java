/*
 * A single-method source of an untyped object, returned by get().
 */
package app.service;

public interface Supplier
{
	Object get();
}
