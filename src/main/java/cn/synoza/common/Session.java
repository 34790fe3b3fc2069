/*
 * Keeps values by key with an expiry time of now plus timeout, and drops expired entries only when
 * a put happens. Every write removes and re-inserts its key, so the insertion-ordered map stays
 * sorted by expiry while timeout is fixed, and expired entries gather at its head.
 */
package cn.synoza.common;

import common.tuple.Pair;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Session<K, V> {
	long timeout = 0;
	Handler<K, V> handler;
	
	LinkedHashMap<K, Pair<Long, V>> session = new LinkedHashMap<K, Pair<Long, V>>() {
		private static final long serialVersionUID = -1782877938084392687L;
		
		void clean() {
			for (Iterator<Map.Entry<K, Pair<Long, V>>> itor = entrySet().iterator(); itor
					.hasNext();) {
				Map.Entry<K, Pair<Long, V>> e = itor.next();
				// Entries are sorted by expiry, so the first live entry ends the sweep; the
				// handler sees each expired entry before it leaves the map.
				if (e.getValue().first() > System.currentTimeMillis())
					break;
				if (handler != null)
					handler.handle(e);
				itor.remove();
			}
		}

		protected boolean removeEldestEntry(java.util.Map.Entry<K, Pair<Long, V>> eldest) {
			if (eldest == null)
				return false;
			if (eldest.getValue().first() > System.currentTimeMillis())
				return false;
			clean();
			// Always false, because clean() has already removed whatever expired.
			return false;
		};
	};
	
	public Session(long timeout, Handler<K, V> handler) {
		this.timeout = timeout;
		this.handler = handler;
	}
	
	public synchronized V update(K k, V v) {
		assert v != null;
		Pair<Long, V> p = session.remove(k);
		if (p == null) {
			p = new Pair<>();
		}
		V ov = p.second();
		p.first(System.currentTimeMillis() + timeout);
		p.second(v);
		session.put(k, p);
		return ov;
	}
	
	public synchronized V update(K k) {
		Pair<Long, V> p = session.remove(k);
		if (p == null) {
			return null;
		}
		p.first(System.currentTimeMillis() + timeout);
		session.put(k, p);
		return p.second();
	}
		
	/**
	 * Expiry is not checked here, so an expired entry that has not been swept yet is still
	 * returned.
	 */
	public synchronized V get(K k) {
		Pair<Long, V> p = session.get(k);
		return p == null ? null : p.second();
	}
	
	public synchronized V getAndUpdate(K k) {
		Pair<Long, V> p = session.remove(k);
		if (p == null) {
			return null;
		}
		// An expired entry is already out of the map at this point, so it is dropped without
		// reaching the handler.
		if (p.first() <= System.currentTimeMillis())
			return null;
		p.first(System.currentTimeMillis() + timeout);
		session.put(k, p);
		return p.second();
	}
	
	public synchronized V remove(K k) {
		Pair<Long, V> p = session.remove(k);
		if (p == null) {
			return null;
		}
		return p.second();
	}

	public interface Handler<K, V> {
		public void handle(Map.Entry<K, Pair<Long, V>> entry);
	}
}
