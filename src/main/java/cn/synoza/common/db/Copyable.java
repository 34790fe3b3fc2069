/*
 * Declares a single copy operation that takes any source object.
 */
package cn.synoza.common.db;

public interface Copyable {
	void copy(Object o);
}
