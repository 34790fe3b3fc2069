/*
 * Builds ZooKeeper paths for each ostor in the current region. OSTOR_ROOT is /ostor/<region>,
 * fixed from DataRegion.getRegion() when the class loads, and each getter appends an ostor id and
 * a suffix from the private constants. Locks gather under the ostor's /lock subtree and
 * configuration under /config, while disk, auditor and rescuer state have their own subtrees. The
 * two console getters take no id and address nodes shared by every ostor under OSTOR_ROOT.
 */
package cn.synoza.common.node;

import cn.synoza.common.conf.DataRegion;

public class OstorZKNode {
	
	/**
	 * Computed once at class load, so region r1 gives /ostor/r1 for the life of the class; this
	 * tree is separate from the /oos/r1/ostors nodes built by OosZKNode.getOstorNode.
	 */
	public static final String OSTOR_ROOT = "/ostor/" + DataRegion.getRegion();

	/**
	 * 路由表的ZooKeeper存储目录.
	 */
	private static final String ROUTE_TABLE = "/table";

	/**
	 * 路由表变更Listener的ZooKeeper存储目录.
	 */
	private static final String ROUTE_LISTENERS = "/tableListeners";
	
	/**
	 * 全局锁节点
	 */
	private static final String LOCK_ROOT = "/lock";
	/**
	 * 路由表的ZooKeeper锁节点.
	 */
	private static final String ROUTE_LOCKNODE = LOCK_ROOT+"/route";

	/**
	 * Listener变更的ZooKeeper锁节点.
	 */
	private static final String OSTORLISTENER_LOCK = LOCK_ROOT+"/ostorListener";
	
	/**
	 * 磁盘队列的ZooKeeper锁节点.
	 */
	public static final String LOCK_PDISK2DIR = LOCK_ROOT+"/disk/pdisk2dir";
	public static final String LOCK_PDISK_NUM = LOCK_ROOT+"/disk/pdisknum";
	
	/**
	 * Aliases of the public lock constants, so getPdisk2DirLockPath("o1") in region r1 gives
	 * /ostor/r1/o1/lock/disk/pdisk2dir, the same suffix outside code can build from
	 * LOCK_PDISK2DIR.
	 */
	private static final String PDISK2DIR_LOCK = LOCK_PDISK2DIR;
	private static final String PDISK_NUM_LOCK = LOCK_PDISK_NUM;
	/**
	 * Sits under /lock/disk/datanode, a different subtree from the data-node paths under
	 * /disk/datanode.
	 */
	private static final String DATA_NODE_LOCK = LOCK_ROOT+"/disk/datanode";
	
	private static final String MQ_LOCK = LOCK_ROOT+"/mq";
	
	/**
	 * proxy配置的ZooKeeper节点
	 */
	private static final String PROXY_CONFIG = "/config/proxy";
	
	/**
	 * routerOperConfig配置的ZooKeeper节点
	 */
	private static final String ROUTE_OPER_CONFIG = "/config/routeOperConfig";
	
	private static final String DISKER_CONFIG = "/config/diskerConfig";
	
	/**
	 * 控制台接入配置
	 * 所有ostor共用一个下发路径
	 */
	private static final String CONSOLE_CONFIG = "/config/global/consoleConfig";
	
	/**
	 * 校验配置的ZooKeeper节点
	 */
	private static final String AUDITOR_CONFIG = "/config/auditorConfig";
	
	private static final String RESCUER_CONFIG = "/config/rescueConfig";
	private static final String DATA_NODE_PERSISTENT = "/disk/datanode/persistent";
	private static final String DATA_NODE_EPHEMERAL = "/disk/datanode/ephemeral";
	
	private static final String DISTRIBUTE_CONFIG = "/config/distributeConfig";
	
	/**
	 * The pdisk map and counter live under /disk, while their locks live under /lock/disk with
	 * different trailing names.
	 */
	private static final String PDISK2DIR = "/disk/map/znode/pdisk2dir";
	private static final String PDISK_NUM = "/disk/pdisknum/node";
	
	/**
	 * Auditor lock, node and progress are siblings under /auditor/global, outside the ostor's
	 * /lock subtree.
	 */
	private static final String AUDITOR_LOCK = "/auditor/global/lock";
	private static final String AUDITOR_NODE = "/auditor/global/node";
	private static final String AUDITOR_PROGRESS = "/auditor/global/progress";
	
	private static final String RESCUER_PROCESS = "/rescuer/process";
	
	private static final String TASK_EXECUTOR = "/taskExecutor";
	
	/**
	 * Every per-ostor getter concatenates OSTOR_ROOT, a slash and the id with no check, so a null
	 * id becomes the text null and an id containing slashes adds extra levels.
	 */
	public static String getOstorMQDispatcherPath(String ostorId) {
		return (OSTOR_ROOT + "/" + ostorId + "/mqdispatcher");
	}
	
	public static String getDistributeConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + DISTRIBUTE_CONFIG);
	}

	public static String getRouteTablePath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + ROUTE_TABLE);
	}
	
	public static String getRouteLockPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + ROUTE_LOCKNODE);
	}
	
	public static String getRouteListenersPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + ROUTE_LISTENERS);
	}
	
	public static String getOstorListenerLockPath(String ostorId){
		return OSTOR_ROOT + "/" + ostorId + OSTORLISTENER_LOCK;
	}
	
	/**
	 * Returns /ostor/<region>/<id>/lock, the parent of every lock path built from LOCK_ROOT for
	 * that id.
	 */
	public static String getRootLockPath(String ostorId){
		return OSTOR_ROOT + "/" + ostorId + LOCK_ROOT;
	}
	
	public static String getPdisk2DirLockPath(String ostorId){
		return OSTOR_ROOT + "/" + ostorId + PDISK2DIR_LOCK;
	}
	
	public static String getPdiskNumLockPath(String ostorId){
		return OSTOR_ROOT + "/" + ostorId + PDISK_NUM_LOCK;
	}
	
	public static String getDataNodeLockPath(String ostorId){
		return OSTOR_ROOT + "/" + ostorId + DATA_NODE_LOCK;
	}
	
	public static String getProxyConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + PROXY_CONFIG);
	}

	public static String getRouteOperConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + ROUTE_OPER_CONFIG);
	}
	
	public static String getDiskerConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + DISKER_CONFIG);
	}
	
	public static String getAuditorConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + AUDITOR_CONFIG);
	}
	
	public static String getRescuerConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + RESCUER_CONFIG);
	}
	
	public static String getDataNodePersistentPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + DATA_NODE_PERSISTENT);
	}
	
	public static String getDataNodeEphemeralPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + DATA_NODE_EPHEMERAL);
	}
	
	public static String getPdisk2DirPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + PDISK2DIR);
	}
	
	public static String getPdiskNumPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + PDISK_NUM);
	}
	
	public static String getAuditorLockPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + AUDITOR_LOCK);
	}
	
	public static String getAuditorNodePath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + AUDITOR_NODE);
	}

	public static String getAuditorProgressPath(String ostorID){
		return (OSTOR_ROOT+"/"+ostorID+AUDITOR_PROGRESS);
	}
	
	public static String getRescuerProcessPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + RESCUER_PROCESS);
	}
	
	public static String getTaskExecutorPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + TASK_EXECUTOR);
	}
	
	public static String getMQLockPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + MQ_LOCK);
	}
	
	/**
	 * The blacklist node and its config are spelled inline rather than from constants.
	 */
	public static String getBlackListPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + "/blackList");
	}
	
	public static String getBlackListConfigPath(String ostorId){
		return (OSTOR_ROOT + "/" + ostorId + "/config/blackListConfig");
	}
	
	/**
	 * Takes no id: every ostor in the region reads /ostor/<region>/config/global/consoleConfig.
	 */
	public static String getConsoleConfig(){
		return (OSTOR_ROOT + CONSOLE_CONFIG);
	}
	
	/**
	 * Uses /locks rather than the /lock segment of the per-ostor locks, and has no ostor id.
	 */
	public static String getConsoleServerLock(){
		return (OSTOR_ROOT + "/locks/consoleserver");
	}
}
