/*
 * Measures network throughput in kB per second by reading a file in the Linux /proc/net/dev
 * format. The constructor reads the file once to set baseline counters and then starts a daemon
 * thread. About once a second that thread reads the file again, turns the byte differences since
 * the last read into rates and stores them as the new baseline. One rate is summed over all
 * interfaces except lo and those whose names start with bond; a second set of rates is kept for
 * each interface. Readers call getBandwidth, which copies the stored rates under the shared lock;
 * the per-interface counters are never written by the reader side.
 */
package cn.synoza.common;

import common.tuple.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * compute the transmit and receive bandwidth in web machine.
 * TBD: receive the acceptable packet or all.
 * TBD: the interface will be fixed?
 */

public class LinuxTrafficMonitor {
	private static Log log = LogFactory.getLog(LinuxTrafficMonitor.class);
	/**
	 * Per-interface rates at or above this value are stored as 0; the total rates are not checked
	 * against it.
	 */
	private static int legalSpeedUpperbound = 10000000; // kB/s
	private File netfile;
	/**
	 * One field for each of the first eight numbers after an interface's colon, in file order,
	 * plus lasttime, the wall-clock millisecond time of the read.
	 */
	public static class NetDevReceive {
		//: ms
		public long lasttime;
		// Received
		public long bytes; //: 总字节数 
		public long packets; //: 总包数
		public long errs; //: 错误
		public long drop; //: 丢失
		public long fifo; //: fifo
		public long frame; //: frame
		public long compressed; //: compressed
		public long multicast; //: multicast
	}
	/**
	 * One field for each of the next eight numbers, the ninth to the sixteenth, after the colon.
	 */
	public static class NetDevTransmit {
		public long lasttime;
		// Transmit
		public long bytes; //: 总字节数
		public long packets; //: 总包数
		public long errs; //: 错误
		public long drop; //: 丢失
		public long fifo; //: fifo
		public long colls; //: colls
		public long carrier; //: carrier
		public long compressed; //: compressed
	}
	/**
	 * Guards rxkBPerSec and txkBPerSec, and the per-interface update loop, so a reader gets the
	 * receive and transmit values from the same sample.
	 */
	Object lock = new Object();
	/**
	 * The baseline snapshot; only the constructor and the detector thread write it.
	 */
	NetDevReceive lastRecv;
	Map<String, NetDevReceive> lastRecvs = new HashMap<String, NetDevReceive>();
	
	double rxkBPerSec = 0;
	Map<String, Double> rxSpeed = new ConcurrentHashMap<String,Double>();
	
	NetDevTransmit lastTran;
	Map<String, NetDevTransmit> lastTrans = new HashMap<String, NetDevTransmit>();
	
	Map<String, Double> txSpeed = new ConcurrentHashMap<String,Double>();
	double txkBPerSec = 0;

	/**
	 * Throws RuntimeException if the file is missing; if the first read fails, the null it returns
	 * makes this constructor throw NullPointerException.
	 */
	public LinuxTrafficMonitor(File netfile) {
		if (!netfile.exists()) 
			throw new RuntimeException("LinuxTrafficMonitor " + netfile.getAbsolutePath() + " do not exist!");
		this.netfile = netfile;
		Pair<NetDevReceive, NetDevTransmit> initState = getTotalEthstat();
		lastRecv = initState.first();
		lastTran = initState.second();
		
		Pair<Map<String, NetDevReceive>, Map<String, NetDevTransmit>> newStat = getPerEthstat();
		lastRecvs = newStat.first();
		lastTrans = newStat.second();
		
		// Started only after both baselines are set, because its first pass subtracts them; as a
		// daemon thread it does not keep the JVM running.
		Thread t = new NetFileDetector();
		t.setDaemon(true);
		t.start();
	}
	
	//return kB per second
	//TBD: sample do not occur in the same timestamp
	public Pair<Double, Double> getBandwidth() {
		double resRx, resTx;
		// Both doubles are read inside one lock, so a concurrent update cannot pair a new receive
		// rate with an old transmit rate.
		synchronized (lock) {
			resRx = rxkBPerSec;
			resTx = txkBPerSec;
		}
		return new Pair<Double, Double>(resRx, resTx);
	}
	
	/**
	 * Returns (0, 0) for an unknown interface and for any interface before its first rate has been
	 * computed; lo is reported here even though the total leaves it out.
	 */
	public Pair<Double, Double> getBandwidth(String eth) {
		double resRx = 0, resTx = 0;
		synchronized (lock) {
			if (rxSpeed.get(eth) != null)
				resRx = rxSpeed.get(eth);
			if (txSpeed.get(eth) != null)
				resTx = txSpeed.get(eth);
		}
		return new Pair<Double, Double>(resRx, resTx);
	}
	
	class NetFileDetector extends Thread {

		@Override
		public void run() {
			// Runs until the JVM exits; nothing stops it, and interrupts only restart the wait.
			while (true) {
				long last = System.currentTimeMillis();
				try {
					calcTotalEth();
					calcPerEth();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				while(true) {
					long now = System.currentTimeMillis();
					// The wait is measured from the start of the pass, so the period stays near
					// 1000 ms: a read that took 30 ms leads to a 970 ms sleep, and a read longer
					// than 1000 ms leads to no sleep.
					long towait = last + 1000 - now;
					try {
						// After an InterruptedException the inner loop recomputes the time still
						// left instead of starting a new sample early.
						if (towait > 0)
							Thread.sleep(towait);
						break;
					} catch (InterruptedException e) {
						//ignore
					}
				}
				
			}
		}

		private void calcTotalEth() throws IOException {
			Pair<NetDevReceive, NetDevTransmit> nowStat = getTotalEthstat();
			NetDevReceive recv = nowStat.first();
			NetDevTransmit trans = nowStat.second();
			// Receive and transmit share one timestamp for each read, so the receive timestamp
			// serves both; a zero gap is set to 1 to avoid division by zero.
			long elapseTime = recv.lasttime - lastRecv.lasttime;
			if (elapseTime == 0) elapseTime = 1;
			synchronized (lock) {
				// Byte difference divided by milliseconds, times 1000, divided by 1024: 2048000
				// bytes over 1000 ms gives 2000 kB/s, and a counter that goes down gives a
				// negative rate.
				rxkBPerSec = (double)(recv.bytes - lastRecv.bytes) /
						elapseTime * 1000 /
						1024;
				txkBPerSec = (double)(trans.bytes - lastTran.bytes) /
						elapseTime * 1000 /
						1024;
			}
			// Set outside the lock because only this thread reads the baselines.
			lastRecv = recv;
			lastTran = trans;
		}
		
		/**
		 * An interface seen for the first time has no old entry, so it is logged and skipped until
		 * the next pass; an interface that disappears keeps its last rate, because nothing removes
		 * map entries.
		 */
		private void calcPerEth() {
			Pair<Map<String, NetDevReceive>, Map<String, NetDevTransmit>> newStat = getPerEthstat();
			Map<String, NetDevReceive> newRecvs = newStat.first();
			Map<String, NetDevTransmit> newTrans = newStat.second();
			synchronized (lock) {
				for (String eth : newRecvs.keySet()) {
					NetDevReceive oldRecv = lastRecvs.get(eth);
					NetDevReceive newRecv = newRecvs.get(eth);
					if (oldRecv == null || newRecv == null) {
						log.error("eth error");
						continue;
					}
					long elapseTime = newRecv.lasttime - oldRecv.lasttime;
					if (elapseTime == 0) elapseTime = 1;
					
					double newRvSpeed = (double)(newRecv.bytes - oldRecv.bytes) / elapseTime * 1000 / 1024;
					
					//判断流量值是否合法
					if(newRvSpeed >= legalSpeedUpperbound)
						newRvSpeed = 0;
					rxSpeed.put(eth, newRvSpeed);
					
					
					
					NetDevTransmit oldTran = lastTrans.get(eth);
					NetDevTransmit newTran = newTrans.get(eth);
					// The receive rate for this interface has already been stored when this check
					// skips the transmit side.
					if (oldTran == null || newTran == null) {
						log.error("eth error");
						continue;
					}
					
					elapseTime = newTran.lasttime - oldTran.lasttime;
					if (elapseTime == 0) elapseTime = 1;
					double newTxSpeed = (double)(newTran.bytes - oldTran.bytes) / elapseTime * 1000 / 1024;
					
					//判断流量值是否合法
					if(newTxSpeed >= legalSpeedUpperbound)
						newTxSpeed = 0;
					txSpeed.put(eth, newTxSpeed);
				}
				// The whole baseline is replaced, so every interface is compared with the latest
				// read on the next pass.
				lastRecvs = newRecvs;
				lastTrans = newTrans;
			}
		}
	}

	//使用java bean，避免增加元素需要改变方法原形。
	public Pair<Map<String, NetDevReceive>, Map<String, NetDevTransmit>> getPerEthstat() {
		// One timestamp is shared by every interface in this read.
		long timestap = System.currentTimeMillis();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(netfile), 3*1024);
			String line = null;
			Map<String, NetDevReceive> newRecvs = new HashMap<String, NetDevReceive>();
			Map<String, NetDevTransmit> newTrans = new HashMap<String, NetDevTransmit>();
			while ((line = r.readLine())!=null) {
				int idx = line.indexOf(':');
				// Header lines of the file have no colon and are skipped.
				if (idx < 0) continue;
				String eth = line.substring(0, idx).trim();
				// Each line needs at least 16 whitespace-separated numbers; fewer numbers cause
				// ArrayIndexOutOfBoundsException and a non-number causes NumberFormatException,
				// and neither is caught here.
				String[] tokens = line.substring(idx+1).trim().split("\\s+");
				NetDevReceive recv = new NetDevReceive();
				recv.lasttime = timestap;
				NetDevTransmit trans = new NetDevTransmit();
				trans.lasttime = timestap;
				int i = 0;
				recv.bytes = Long.parseLong(tokens[i++].trim());
				recv.packets = Long.parseLong(tokens[i++].trim());
				recv.errs = Long.parseLong(tokens[i++].trim());
				recv.drop = Long.parseLong(tokens[i++].trim());
				recv.fifo = Long.parseLong(tokens[i++].trim());
				recv.frame = Long.parseLong(tokens[i++].trim());
				recv.compressed = Long.parseLong(tokens[i++].trim());
				recv.multicast = Long.parseLong(tokens[i++].trim());
				
				trans.bytes = Long.parseLong(tokens[i++].trim());
				trans.packets = Long.parseLong(tokens[i++].trim());
				trans.errs = Long.parseLong(tokens[i++].trim());
				trans.drop = Long.parseLong(tokens[i++].trim());
				trans.fifo = Long.parseLong(tokens[i++].trim());
				trans.colls = Long.parseLong(tokens[i++].trim());
				trans.carrier = Long.parseLong(tokens[i++].trim());
				trans.compressed = Long.parseLong(tokens[i++].trim());
				newRecvs.put(eth, recv);
				newTrans.put(eth, trans);
			}
			return new Pair<Map<String,NetDevReceive>, Map<String,NetDevTransmit>>(newRecvs, newTrans);
		} catch (IOException e) {
			log.error("when parse proc file", e);
			// On an IOException the caller receives null instead of a pair.
			return null;
		} finally {
			if (r!= null) {
				try {
					r.close();
				} catch (Throwable e) {
					log.error("when close proc file", e);
				}
			}
		}
	}

	/**
	 * Builds a single receive and transmit total by adding the counters of every counted interface
	 * read in one pass.
	 */
	public Pair<NetDevReceive, NetDevTransmit> getTotalEthstat() {
		NetDevReceive recv = new NetDevReceive();
		NetDevTransmit trans = new NetDevTransmit();
		long timestap = System.currentTimeMillis();
		recv.lasttime = timestap;
		trans.lasttime = timestap;
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(netfile), 3*1024);
			String line = null;
			while ((line = r.readLine())!=null) {
				int idx = line.indexOf(':');
				if (idx < 0) continue;
				String eth = line.substring(0, idx).trim();
				
				
				// The line is split before the name check, so skipped interfaces are parsed for
				// tokens as well.
				String[] tokens = line.substring(idx+1).trim().split("\\s+");
				
				// lo and names starting with bond are left out of the sum only; getPerEthstat
				// still records them.
				if (eth.equals("lo") || eth.startsWith("bond"))
					continue;
				int i = 0;
				recv.bytes += Long.parseLong(tokens[i++].trim());
				recv.packets += Long.parseLong(tokens[i++].trim());
				recv.errs += Long.parseLong(tokens[i++].trim());
				recv.drop += Long.parseLong(tokens[i++].trim());
				recv.fifo += Long.parseLong(tokens[i++].trim());
				recv.frame += Long.parseLong(tokens[i++].trim());
				recv.compressed += Long.parseLong(tokens[i++].trim());
				recv.multicast += Long.parseLong(tokens[i++].trim());
				
				trans.bytes += Long.parseLong(tokens[i++].trim());
				trans.packets += Long.parseLong(tokens[i++].trim());
				trans.errs += Long.parseLong(tokens[i++].trim());
				trans.drop += Long.parseLong(tokens[i++].trim());
				trans.fifo += Long.parseLong(tokens[i++].trim());
				trans.colls += Long.parseLong(tokens[i++].trim());
				trans.carrier += Long.parseLong(tokens[i++].trim());
				trans.compressed += Long.parseLong(tokens[i++].trim());
			}
		} catch (IOException e) {
			log.error("when parse proc file", e);
			return null;
		} finally {
			if (r!= null) {
				try {
					r.close();
				} catch (Throwable e) {
					log.error("when close proc file", e);
				}
			}
		}
		return new Pair<NetDevReceive, NetDevTransmit>(recv, trans);
	}
	
	/**
	 * Prints the rates once; values read this soon after construction are 0 until the detector
	 * thread has finished its first pass.
	 */
	public static void main(String[] args) {
		try {
			LinuxTrafficMonitor t = new LinuxTrafficMonitor(new File("/proc/net/dev"));
			// The loop body runs a single time.
			for (int i = 0; i < 1; i++) {
				Pair<Double, Double> res = t.getBandwidth();
				System.out.println("total rxkB:" + res.first());
				System.out.println("total txkB:" + res.second());
				
				 res = t.getBandwidth("lo");
				System.out.println("lo rxkB:" + res.first());
				System.out.println("lo txkB:" + res.second());
				
				res = t.getBandwidth("eth0");
				System.out.println("eth0 rxkB:" + res.first());
				System.out.println("eth0 txkB:" + res.second());
				
				res = t.getBandwidth("eth1");
				System.out.println("eth1 rxkB:" + res.first());
				System.out.println("eth1 txkB:" + res.second());
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
