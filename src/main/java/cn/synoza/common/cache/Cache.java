/*
 * Pairs a key with a value and two atomic millisecond stamps, last update and last visit, both set
 * at construction.
 */
package cn.synoza.common.cache;

import java.util.concurrent.atomic.AtomicLong;

public class Cache {
	public Object key;
	public Object value;
	public AtomicLong lastUpdate = new AtomicLong(System.currentTimeMillis());
	public AtomicLong lastVisit = new AtomicLong(System.currentTimeMillis());
	
	public Cache(Object key, Object value) {
		super();
		this.key = key;
		this.value = value;
	}
}
