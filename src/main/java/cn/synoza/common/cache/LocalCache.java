/*
 * Caches Cache objects by key in insertion order and evicts the oldest-inserted keys once the map
 * grows past a limit. The default constructor reads that limit from OOSConfig on every put, and
 * the other constructor fixes it from its size argument. The eviction hook trims from the head
 * itself and then returns false. Reads stamp lastVisit and writes stamp lastUpdate, all under the
 * instance lock.
 */
package cn.synoza.common.cache;

import cn.synoza.common.conf.OOSConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalCache {
	protected final LinkedHashMap<Object, Cache> cacheMap;

	/**
	 * Hook run at the end of each constructor, after cacheMap is set; it is empty here.
	 */
	protected void init() {

	}

	public LocalCache() {
		cacheMap = new LinkedHashMap<Object, Cache>() {
			private static final long serialVersionUID = 4712979730892051867L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Cache> eldest) {
				Iterator<Object> iterator = cacheMap.keySet().iterator();
				while (size() - OOSConfig.getLocalCacheMapSize() > 0) {
					iterator.next();
					iterator.remove();
				}

				return false;
			}
		};
		init();
	}

	public LocalCache(final int size) {
		cacheMap = new LinkedHashMap<Object, Cache>() {
			private static final long serialVersionUID = 4712979730892051867L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Cache> eldest) {
				Iterator<Object> iterator = cacheMap.keySet().iterator();
				// Example: with size 2 and keys a and b, putting c removes a, the first key in
				// insertion order; putting an existing key again keeps its place.
				while (size() - size > 0) {
					cacheMap.remove(iterator.next());
				}

				return false;
			}
		};
		init();
	}

	public synchronized void invalidateAll() {
		cacheMap.clear();
	}

	public synchronized void invalidate(Object key) {
		cacheMap.remove(key);
	}

	public synchronized void putCache(Object key, Cache object) {
		object.lastUpdate.set(System.currentTimeMillis());
		cacheMap.put(key, object);
	}

	public synchronized Cache getContent(Object key) {
		Cache cache = cacheMap.get(key);
		if (cache != null)
			cache.lastVisit.set(System.currentTimeMillis());
		return cache;
	}

	public synchronized List<String> list() {
		Iterator<Object> iterator = cacheMap.keySet().iterator();
		List<String> keys = new ArrayList<>();
		while (iterator.hasNext()) {
			Object entry = iterator.next();
			// Every key must be a String, or this cast throws ClassCastException.
			keys.add((String)entry);
			cacheMap.get(entry).lastUpdate.set(System.currentTimeMillis());
		}
		return keys;
	}
}
