/*
 * Holds a double that starts at 0, accumulates added values, and resets to 0 when cleared.
 */
package cn.synoza.common.lang;

/**
 * 可改变的double类型.
 */
public class MutableDouble {
	private double v = 0;

	public double addAndGet(double v) {
		return this.v += v;
	}

	public double getValue() {
		return this.v;
	}

	public void clear() {
		this.v = 0;
	}
}
