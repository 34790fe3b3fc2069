/*
 * Counts recent adds per key and publishes the keys with the highest counts, at most size of them.
 * add bumps a shared count map and queues a timestamped record. A daemon thread wakes about every
 * second, undoes the counts of records older than expiredTime, rebuilds the ranking and swaps in a
 * new list that contains and peek read without locks. remove drops a key at once and records the
 * removal, so the cleaner skips that key's older queued adds.
 */
package cn.synoza.common.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MaxHeapCache2<E> {
	/**
	 * Used only by the cleaner thread: it maps each count to the keys with that count, highest
	 * count first.
	 */
	private TreeMap<Integer, List<EntrySum<E>>> maxHeap = new TreeMap<Integer, List<EntrySum<E>>>(new MaxComparator());
	/**
	 * Keys ranked by count, highest first; volatile so readers see the latest list assigned by the
	 * cleaner or by remove().
	 */
	private volatile List<E> maxList = new ArrayList<>();
	/**
	 * Removal records in time order; they mark queued adds made before a removal as already
	 * discounted.
	 */
	private RemovedList removedList = new RemovedList();
	private ConcurrentHashMap<E, EntrySum<E>> kvs = new ConcurrentHashMap<>();
	/**
	 * Add records in queue order; the cleaner stops at the first unexpired one and treats the
	 * later ones as newer.
	 */
	private LinkedBlockingQueue<Entry<E>> queue = new LinkedBlockingQueue<>();
	
	public MaxHeapCache2(final int size, final long expiredTime) {
		// Milliseconds between passes; an interrupt only cuts one sleep short.
		final long checkInterval = 1000;
		new Thread() {
			{
				// Daemon, so the endless loop does not keep the JVM alive.
				setDaemon(true);
			}

			public void run() {
				while(true) {
					try {
						Thread.sleep(checkInterval);
					} catch (InterruptedException e1) {
					}
					Entry<E> e = null;
					long now = System.currentTimeMillis();
					while ((e = queue.peek()) != null) {
						// Example: with expiredTime 30000, an add at t=1000 is undone at the first
						// pass whose now is 31000 or later.
						if (e.getAccessTime() + expiredTime <= now) {
							queue.poll();
							// A key missing from kvs was removed, so its record is just discarded.
							EntrySum<E> es = kvs.get(e.getK());
							if (es == null)
								continue;
							// This matches a removal of the same key made after this add (see
							// Entry.equals). That count was already discarded with the key, so a
							// count from a later re-add is not decremented.
							if (removedList.contains(e))
								continue;
							// A key is dropped only when its count falls to zero, in one step with
							// the decrement, so an add in between is kept.
							kvs.computeIfPresent(e.getK(), (k, v) -> v.addAndGet(-1) > 0 ? v : null);
						} else {
							break;
						}
					}
					
					// The ranking is rebuilt from scratch each pass from the current counts, with
					// keys grouped by count.
					maxHeap.clear();
					
					for (EntrySum<E> es : kvs.values()) {
						List<EntrySum<E>> sameCount = maxHeap.get(es.getCountNum());
						if (sameCount == null) {
							sameCount = new ArrayList<>();
							maxHeap.put(es.getCountNum(), sameCount);
						}
						sameCount.add(es);
					}
					
					int i = 0;
					List<E> tmpMaxList = new ArrayList<>();
					for (List<EntrySum<E>> el : maxHeap.values()) {
						// Takes from each count group only what is left of size. Example: size 3,
						// with count 5 holding a and count 2 holding b, c and d, gives a, b, c; i
						// reaching size makes n zero and ends the loop. Ties keep kvs iteration
						// order.
						int n = Math.min(size - i, el.size());
						if (n == 0)
							break;
						for (int j = 0; j < n; j++)
							tmpMaxList.add(el.get(j).getK());
						i += n;
					}
					maxList = tmpMaxList;
					//let gc to clean data
					maxHeap.clear();
					
					long clearTime;
					// e is the first unexpired record, or null when the queue emptied. Every
					// queued add older than clearTime has been handled, so removal records older
					// than it can no longer match and are dropped.
					if (e == null)
						clearTime = System.currentTimeMillis();
					else
						clearTime = e.getAccessTime();
					
					removedList.clear(clearTime);
				}
			}
		}.start();
	}
	
	/**
	 * A null key makes compute throw, and the empty catch swallows it, so nothing is counted or
	 * queued.
	 */
	public void add(E key) {
		try {
			// Counted in one step with the lookup, so neither a concurrent add nor the cleaner
			// dropping the key at zero loses this count.
			kvs.compute(key, (k, es) -> {
				if (es == null) {
					es = new EntrySum<E>(k);
				}
				es.addAndGet(1);
				return es;
			});
			queue.add(new Entry<E>(key, System.currentTimeMillis()));
		} catch (Exception e) {
			
		}
	}
	
	public boolean contains(E key) {
		return maxList.contains(key);
	}
	
	/**
	 * Returns the highest-count key of the last ranking, or null when that ranking is empty.
	 */
	public E peek() {
		List<E> tmpMaxList = maxList;
		if (tmpMaxList.size() == 0)
			return null;
		return tmpMaxList.get(0);
	}
	
	/**
	 * Returns a copy of up to num top keys; a negative num makes subList throw.
	 */
	public List<E> peek(int num) {
		List<E> rs = new ArrayList<>();
		List<E> tmpMaxList = maxList;
		num = Math.min(num, tmpMaxList.size());
		rs.addAll(tmpMaxList.subList(0, num));
		return rs;
	}
	
	/**
	 * The removal is recorded even for an unknown key. Until the cleaner passes its time, it stops
	 * older queued adds of this key from decrementing a count created by a later add.
	 */
	public void remove(E key){
		EntrySum<E> v = kvs.remove(key);
		removedList.add(new Entry<E>(key, System.currentTimeMillis()));
		if(v != null){
			// Readers keep the list they read: a changed copy replaces it.
			List<E> tmpMaxList = new ArrayList<>(maxList);
			tmpMaxList.remove(key);
			maxList = tmpMaxList;
		}
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append(maxList.toString());
		return sb.toString();
	}

	/**
	 * Record of one add or one removal: a key and the millisecond time it happened.
	 */
	static class Entry<E> {
		private E e;  
		private long accessTime;

		Entry(E e, long accessTime) {
			this.e = e;
			this.accessTime = accessTime;
		}
		
		public E getK() {
			return this.e;
		}

		public long getAccessTime() {
			return accessTime;
		}

		/**
		 * Not symmetric: it is true only when the other entry has the same key and a later time.
		 * RemovedList.contains calls it on the queued add with each removal, so it matches
		 * removals made after that add.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof Entry) {
				@SuppressWarnings("unchecked")
				Entry<E> that = (Entry<E>)obj;
				return that.getK().equals(this.getK()) && this.getAccessTime() < that.getAccessTime();
			}
			return false;
		}
	}

	/**
	 * Running count of live add records for one key; instances are equal by key alone.
	 */
	static class EntrySum<E> {
		private E e;

		private AtomicInteger count;

		EntrySum(E e) {
			this.e = e;
			count = new AtomicInteger();
		}

		int addAndGet(final int l) {
			return count.addAndGet(l);
		}

		E getK(){
			return this.e;
		}
		
		int getCountNum() {
			return count.get();
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public boolean equals(Object that) {
			if (that == null || !(that instanceof EntrySum)) {
				return false;
			}
			if (e.equals(((EntrySum) that).e)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@SuppressWarnings("serial")
	static class RemovedList extends LinkedList<Entry> {
		public synchronized boolean add(Entry e) {
			return super.add(e);
		}
		
		public synchronized boolean contains(Object o) {
			return super.contains(o);
		}
		
		/**
		 * Drops records from the head that are older than time and stops at the first one at or
		 * after it, relying on records being appended in time order.
		 */
		public synchronized void clear(final long time) {
			while(!isEmpty()) {
				if (get(0).getAccessTime() >= time)
					break;
				remove(0);
			}
		}
	}

	//小的放后面  
	static class MaxComparator2 implements Comparator<EntrySum> {
		@Override
		public int compare(EntrySum o1, EntrySum o2) {
			Integer v2 = o2.getCountNum();
			Integer v1 = o1.getCountNum();  
            return v1 > v2 ? -1 : v1.equals(v2) ? 0 : 1;  
		}
	}

	//小的放后面  
	static class MaxComparator implements Comparator<Integer> {  
        @Override  
        public int compare(Integer o1, Integer o2) {  
            // Reverses natural Integer order, so the TreeMap iterates from the highest count down.
            return o1 > o2 ? -1 : o1.equals(o2) ? 0 : 1;  
        }  

    }  
	
	/**
	 * Load test: 100 threads each add a new unique key, sleep 100 ms, then peek, logging each
	 * call's duration in milliseconds to cacheOut. After 180 seconds the log is flushed and
	 * summarized, and the JVM exits.
	 */
	public static void main(String[] args) throws Exception {
		final MaxHeapCache2<String> cache = new MaxHeapCache2<>(1000, 30000);
		final AtomicInteger nextKey = new AtomicInteger();

		for (int i = 0; i < 100; i++) {
			new Thread() {
				public void run() {
					while (true) {
						String key = String.valueOf(nextKey.getAndIncrement());
						long st = System.currentTimeMillis();
						cache.add(key);
						long end = System.currentTimeMillis();
						try {
							// All threads write through the one shared FileWriter.
							fw.write("Add " + (end - st) + System.lineSeparator());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						st = System.currentTimeMillis();
						cache.peek();
						end = System.currentTimeMillis();
						try {
							fw.write("Peek " + (end - st) + System.lineSeparator());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}.start();
		}
		
		Thread.sleep(180000);
		fw.flush();
		analyse();
		System.exit(0);
	}
	
	/**
	 * Reads cacheOut lines of the form name and duration, and prints the call count, integer
	 * average and maximum for each name. Lines that do not split into exactly two parts are
	 * skipped.
	 */
	static void analyse() throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("cacheOut")));
		String line = null;
		Map<String, AtomicInteger> totals = new HashMap<>();
		Map<String, AtomicInteger> counts = new HashMap<>();
		Map<String, Integer> max = new HashMap<>();
		while((line = br.readLine()) != null){
			String[] parts = line.split(" ");
			if(parts.length != 2)
				continue;
			String k = parts[0].trim();
			// A non-numeric second part throws NumberFormatException and ends the analysis.
			int v = Integer.valueOf(parts[1].trim());
			Integer ov = max.get(k);
			if(ov == null || v > ov){
				max.put(k, v);
			}
			AtomicInteger total = totals.get(k);
			if(total == null){
				total = new AtomicInteger(0);
				totals.put(k, total);
			}
			total.addAndGet(v);
			AtomicInteger count = counts.get(k);
			if(count == null){
				count = new AtomicInteger(0);
				counts.put(k, count);
			}
			count.incrementAndGet();
		}
		br.close();
		for(String op : totals.keySet()){
			System.out.println(op + ", num=" + counts.get(op) + ", averagV="+ totals.get(op).get()/counts.get(op).get() +", maxV="+max.get(op));
		}
	}
	
	static FileWriter fw = null;
	static {
		// Deletes any earlier cacheOut and opens a new writer when the class loads; if opening
		// fails, fw stays null.
		File file = new File("cacheOut");
		file.delete();
		try {
			fw = new FileWriter(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
