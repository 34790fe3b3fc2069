/*
 * Wraps one ZooKeeper client to hand out DLock instances, byte values at paths, and long-lived
 * watches on a node or on its children. ZooKeeper watches fire once, so each watcher hands its
 * event to a shared executor, and for most events the task registers the same watcher again before
 * calling the DListener. After session expiry a task waits until the client is connected, sets its
 * watch again and then notifies the listener.
 */
package cn.synoza.common.dsync;

import common.util.BlockingExecutor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;

/**
 * 分布式内存KV存储服务
 */
public class DSyncService {
	private ZKClient zk;
	private static Log log = LogFactory.getLog(DSyncService.class);
	
	/**
	 * 构造函数
	 * @param servers
	 * @throws IOException
	 */
	public DSyncService(String servers, int timeout) throws IOException {
		zk = new ZKClient(servers, timeout);
	}

	/**
	 * 构建分布式锁
	 * @param path 路径
	 * @param identifier 锁标示
	 * @return 分布式锁
	 * @throws InterruptedException 
	 */
	public DLock createLock(String path, String identifier) throws InterruptedException {
		return new DLock(zk, path, identifier);
	}

	/**
	 * Shared across all instances; listener callbacks run on its threads rather than on the
	 * ZooKeeper event thread.
	 */
	static private ExecutorService eventExec = new BlockingExecutor(10, 50, 100000, 10000, "handle zk event");
	
	public DValue listen(final String path, final DListener listener) {
		try {
			zk.exists(path, new Watcher(){
				@Override
				public void process(final WatchedEvent event) {
					// Captured so the task registers this same watcher again, keeping one chain of
					// events per listen call.
					final Watcher watcher = this;
					try{
						eventExec.submit(new Runnable(){
							@Override
							public void run() {
								// Disconnect events are dropped; only expiry starts the recovery
								// below.
								if(event.getState() == Watcher.Event.KeeperState.Disconnected){
									return;
								}
								
								if(event.getState() == Watcher.Event.KeeperState.Expired){
									log.info("ZK Connection expired.");
			
									// Polls every 100 ms until the client reports a connection,
									// then sets the watch again, retrying after a random pause of
									// 0 to 9999 ms on failure, and finally reports one onChanged.
									while(true){
										if(!zk.isConnected()){
											try {
												Thread.sleep(100);
											} catch (InterruptedException e1) {
											}
											continue;
										}
										
										try {
											zk.exists(path, watcher);
										} catch (Throwable e) {
											try {
												Thread.sleep(ThreadLocalRandom.current().nextInt(10 * 1000));
											} catch (InterruptedException e1) {
												log.error(e1.getMessage(), e1);
											}
											continue;
										}
										listener.onChanged();
										break;
									}
									return;
								}
								
								switch (event.getType()) {
								case NodeCreated:
								case NodeDataChanged:
									// The watch is set again before onChanged, so a change made
									// while the listener runs still produces a new event.
									while(true){
										try {
											zk.exists(path, watcher);
										} catch (Throwable e) {
											try {
												Thread.sleep(ThreadLocalRandom.current().nextInt(10 * 1000));
											} catch (InterruptedException e1) {
												log.error(e1.getMessage(), e1);
											}
											continue;
										}
										listener.onChanged();
										break;
									}
									break;
								// This watcher is not registered again, so the listener gets no
								// further events from it.
								case NodeDeleted:
									listener.onDeleted();
									break;
								case None:
								case NodeChildrenChanged:
									//do nothing
									break;
								default:
									log.error("Unknown EventType: " + event.getType());
									break;
								}
							}
						});
					}catch(Throwable t){
						log.error(t.getMessage(), t);
					}
				}
			});
		} catch (KeeperException | InterruptedException e) {
			throw new RuntimeException(e);
		}

		// Each call on the returned value goes to ZooKeeper; nothing is cached.
		return new DValueImpl(path);
	}
	
	public List<String> listenOnChildrenNode(final String path, final DListener listener){
		try {
			// Makes sure the path exists as a persistent node before its children are read; the
			// initial child list is returned.
			zk.createWithParents(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			if(listener != null){
				return zk.getChildren(path, new Watcher(){
					@Override
					public void process(final WatchedEvent event) {
						final Watcher watcher = this;
						try{
							eventExec.submit(new Runnable(){
								@Override
								public void run() {
									if(event.getState() == Watcher.Event.KeeperState.Disconnected){
										return;
									}
									
									// Expiry handling matches listen, but it reports onChanged and
									// then the fresh child list.
									if(event.getState() == Watcher.Event.KeeperState.Expired){
										while(true){
											if(!zk.isConnected()){
												try {
													Thread.sleep(100);
												} catch (InterruptedException e1) {
												}
												continue;
											}
											
											List<String> children;
											try {
												children = zk.getChildren(path, watcher);
											} catch (Throwable e) {
												try {
													Thread.sleep(ThreadLocalRandom.current().nextInt(10 * 1000));
												} catch (InterruptedException e1) {
													log.error(e1.getMessage(), e1);
												}
												continue;
											}
											listener.onChanged();
											listener.onChildrenChanged(children);
											break;
										}
										return;
									}
									
									switch (event.getType()) {
									case None:
									case NodeCreated:
									case NodeDataChanged:
										// For these events the listener call itself is retried
										// until it returns without throwing; no watch is set
										// again.
										while(true){
											try {
												listener.onChanged();
											} catch (Throwable e) {
												try {
													Thread.sleep(ThreadLocalRandom.current().nextInt(10 * 1000));
												} catch (InterruptedException e1) {
													log.error(e1.getMessage(), e1);
												}
												log.error(e.getMessage(), e);
												continue;
											}
											break;
										}
										break;
									case NodeDeleted:
										log.debug("Node delete");
										listener.onDeleted();
										break;
									case NodeChildrenChanged:
										// Child changes set the children watch again and pass the
										// fresh list, for example [a, b] after b was added to [a].
										while(true){
											List<String> children;
											try {
												children = zk.getChildren(path, watcher);
											} catch (Throwable e) {
												try {
													Thread.sleep(ThreadLocalRandom.current().nextInt(10 * 1000));
												} catch (InterruptedException e1) {
													log.error(e1.getMessage(), e1);
												}
												log.error(e.getMessage(), e);
												continue;
											}
											listener.onChildrenChanged(children);
											break;
										}
										break;
									default:
										log.error("Unknown EventType: " + event.getType());
										break;
									}
								}
							});
						}catch(Throwable t){
							log.error(t.getMessage(), t);
						}
					}
				});
			}else{
				// Without a listener the children are read once and no watch is set.
				return zk.getChildren(path, false);
			}
		} catch (KeeperException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With isSync, the client is asked to sync the path before the value is returned.
	 */
	public DValue getDValue(String path, final boolean isSync) {
		if (isSync) {
			// 同步方式
			zk.sync(path);
		}
		return new DValueImpl(path);
	}

	class DValueImpl implements DValue {
		String path;

		DValueImpl(String path) {
			this.path = path;
		}

		@Override
		public void set(byte[] data) throws InterruptedException {
			try {
				// Writes through createSetData as a persistent node; a KeeperException becomes an
				// unchecked error.
				zk.createSetData(path, data, false, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} catch (KeeperException e) {
				throw new RuntimeException("Set data to zk error.", e);
			}
		}
		
		@Override
		public void set(byte[] data, boolean isEphemeral) throws InterruptedException {
			try {
				CreateMode mode = isEphemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT;
				zk.createSetData(path, data, false, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
			} catch (KeeperException e) {
				throw new RuntimeException("Set data to zk error.", e);
			}
		}

		@Override
		public byte[] get() throws InterruptedException {
			byte[] data;
			try {
				// A missing node yields null instead of an error.
				data = zk.getData(path, false, null);
			} catch (KeeperException.NoNodeException e) {
				log.info("Node " + path + " does not exists.");
				data = null;
			} catch (KeeperException e) {
				throw new RuntimeException("Get data from zk error.",e);
			}
			return data;
		}

		@Override
		public boolean delete() throws InterruptedException {
			try {
				// Any KeeperException, including a missing node, is logged and reported as false.
				zk.delete(path, -1);
			} catch (KeeperException e) {
				log.error(e.getMessage(), e);
				return false;
			}
			return true;
		}

		@Override
		public boolean exists() throws InterruptedException {
			try {
				return zk.exists(path, null) != null;
			} catch (KeeperException e) {
				throw new RuntimeException("Check exists error.", e);
			}
		}
	}

	/**
	 * Closes the shared client, which DLock and DValue objects from this service also use.
	 */
	public void close() throws InterruptedException {
		zk.close();
	}
}
