/*
 * Gives wall-clock milliseconds, and monotonic milliseconds from System.nanoTime that are only fit
 * for measuring intervals.
 */
package cn.synoza.common;

public final class Time {
	public static long now() {
		return System.currentTimeMillis();
	}

	public static long monotonicNow() {
		  final long NANOSECONDS_PER_MILLISECOND = 1000000;
		  return System.nanoTime() / NANOSECONDS_PER_MILLISECOND;
	} 
}
