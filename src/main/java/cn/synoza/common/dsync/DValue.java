/*
 * Byte value stored at one path: set, optionally as ephemeral, read, delete and check existence.
 */
package cn.synoza.common.dsync;

public interface DValue {
	void set(byte[] bytes) throws InterruptedException;
	void set(byte[] bytes, boolean isEphemeral) throws InterruptedException;
	byte[] get() throws InterruptedException;
	boolean delete() throws InterruptedException;
	boolean exists() throws InterruptedException;
}
