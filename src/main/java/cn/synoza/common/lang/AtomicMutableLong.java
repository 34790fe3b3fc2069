package cn.synoza.common.lang;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 可变的高效多线程安全long类型.
 * 
 */
public class AtomicMutableLong {
	private AtomicLong value;

	public AtomicMutableLong() {
		value = new AtomicLong();
	}
	public AtomicMutableLong(long value) {
		this.value = new AtomicLong(value);
	}

	public long addAndGet(long value) {
		return this.value.addAndGet(value);
	}

	public long increaseAndGet() {
		return value.incrementAndGet();
	}

	public long decreaseAndGet() {
		return value.decrementAndGet();
	}

	public Long getValue() {
		return value.get();
	}

	public void setValue(long value) {
		this.value.set(value);
	}

	/**
	 * Sets the counter to 0, so an add made at the same time counts before or after it.
	 */
	public void clear() {
		this.value.set(0);
	}

}
