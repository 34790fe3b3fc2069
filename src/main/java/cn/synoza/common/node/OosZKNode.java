/*
 * Builds the ZooKeeper node paths, all under /oos, that other code reads configuration from and
 * takes locks on. Global config paths and fixed lock paths are static fields computed once when
 * the class loads. Region-scoped paths come either from DataRegion.getRegion() at that same moment
 * or from the region argument of the static getters. Most fields are public and not final, so any
 * code can reassign them, while the final constants they were built from stay as they are.
 */
package cn.synoza.common.node;

import cn.synoza.common.conf.DataRegion;

public class OosZKNode {
    public static final char ZNODE_PATH_SEPARATOR = '/';
    /**
     * Evaluates to /oos; every path in this class starts with it.
     */
    public static final String OOS_ROOT = ZNODE_PATH_SEPARATOR+"oos";
    public static String queryStorageConfigPath = OOS_ROOT + "/config/global/queryStorageConfig";
    public static String trustedServerConfigPath = OOS_ROOT + "/config/global/trustedServerConfig";
    public static String alarmServerConfigPath = OOS_ROOT + "/config/global/alarmServerConfig";
    public static String picAPIServerConfigPath = OOS_ROOT + "/config/global/picAPIServerConfig";
    public static String originServerConfigPath = OOS_ROOT + "/config/global/originServerConfig";
    public static String globalResourceManagerPath = OOS_ROOT + "/config/global/globalResourceManagerConfig";
    public static String oosMgrAPIServerConfigPath = OOS_ROOT + "/config/global/oosMgrAPIServerConfig";
    public static String bssAdapterConfigPath = OOS_ROOT + "/config/global/bssAdapterConfig";
    public static String bssConfigPath = OOS_ROOT + "/config/global/bssConfig";
    public static String synchroConfigPath = OOS_ROOT + "/config/global/synchroConfig";
    public static String distributeConfigPath = OOS_ROOT + "/config/global/distributeConfig";
    public static String periodUsageStatsConfigPath = OOS_ROOT + "/config/global/periodUsageStatsConfig";
    public static String iamServerConfigPath = OOS_ROOT + "/config/global/iamServerConfig";
    public static String globalIamConfigPath = OOS_ROOT + "/config/global/globalIamConfig";
    public static String cloudTrailConfigPath = OOS_ROOT + "/config/global/cloudTrailConfig";
    public static String dbConfigPath = OOS_ROOT + "/config/global/dbConfig";

    /**
     * Fixed-name locks sit directly under /oos/locks, while the per-region lock getters at the end
     * insert the region between /locks and the lock name, so both kinds share one subtree.
     */
    public static final String LOCK_NODE_ROOT = OOS_ROOT + "/locks";
    public static String managementServerLock = LOCK_NODE_ROOT + "/managementServer/lock";
    public static String queryStorageLock = LOCK_NODE_ROOT + "/queryStorage/lock";
    public static String countLock = LOCK_NODE_ROOT + "/count/lock";
    public static String proxyLock = LOCK_NODE_ROOT + "/proxy/lock";
    public static String alarmLock = LOCK_NODE_ROOT + "/alarm/lock";
    public static String iamLock = LOCK_NODE_ROOT + "/iam/lock";
    public static String managerServerLock = LOCK_NODE_ROOT + "/managerServer/lock";
    public static String mgAPILock = LOCK_NODE_ROOT + "/mgAPI/lock";
    public static String globalResourceManagerLock = LOCK_NODE_ROOT + "/globalResourceManager/lock";
    public static String picAPIServerLock = LOCK_NODE_ROOT + "/picAPIServer/lock";
    public static String oosOriginServerLock = LOCK_NODE_ROOT + "/oosOriginServer/lock";
    public static String bssOrderBillSenderLock = LOCK_NODE_ROOT + "/bssOrderBillSender/lock";
    public static String bssUserPackageSenderLock = LOCK_NODE_ROOT + "/bssUserPackageSender/lock";
    public static String periodUsageStats = LOCK_NODE_ROOT + "/periodUsageStats/lock";
    public static String cloudTrailServerLock = LOCK_NODE_ROOT + "/cloudTrailServer/lock";
    public static String userCloudTrailUploadLock = LOCK_NODE_ROOT + "/userCloudTrailUpload/lock";


    public static final String DATA_REGION = OOS_ROOT + "/dataRegion";
    public static final String META_REGION = OOS_ROOT + "/metaRegion";
    /**
     * Read from DataRegion once at class initialization, so with region r1 this is
     * /oos/dataRegion/r1; a later region change updates neither this nor ostorConsoleServer.
     */
    public static String dataRegion = DATA_REGION + "/" + DataRegion.getRegion();
    public static String ostorConsoleServer = dataRegion + "/ostorConsoleServer";
    /**
     * Unlike dataRegion, this omits the /dataRegion segment and gives /oos/r1 for region r1. It
     * must stay declared above ostorsNode, because static fields initialize in textual order and
     * ostorsNode would otherwise be built from null.
     */
    private static String dataRegionRoot = OOS_ROOT + "/" + DataRegion.getRegion();
    public static String ostorsNode = dataRegionRoot + "/ostors";

    /**
     * Appended after the ostor id, so getStorageClassConfigPath("o1") with region r1 yields
     * /oos/r1/ostors/o1/config/storageClassConfig.
     */
    private static final String STORAGEC_CLASS_CONFIG = "/config/storageClassConfig";

    /**
     * Joins the id with a single separator and no check; a null id becomes the text null through
     * string concatenation.
     */
    public static String getOstorNode(String ostorId){
        return ostorsNode+ZNODE_PATH_SEPARATOR+ostorId;
    }
    public static String getStorageClassConfigPath (String ostorId){
        return ostorsNode+ZNODE_PATH_SEPARATOR+ostorId+STORAGEC_CLASS_CONFIG;
    }

    /**
     * Builds from the argument rather than DataRegion, so callers can address any region: r2 gives
     * /oos/dataRegion/r2/distributeConfig, a node separate from the global distributeConfigPath.
     */
    public static String getDistributeConfigPath(String region) {
        return OOS_ROOT + "/dataRegion/" + region + "/distributeConfig";
    }

    /**
     * For the current region this equals the ostorConsoleServer field, since both spell out
     * /oos/dataRegion/<region>/ostorConsoleServer.
     */
    public static String getResourceManagerPath(String region){
        return OOS_ROOT + "/dataRegion/" + region + "/ostorConsoleServer";
    }

    /**
     * This and the following config getters share the prefix /oos/dataRegion/<region>/config and
     * differ only in the last node name.
     */
    public static String getOOSConfigPath(String region){
        return OOS_ROOT + "/dataRegion/" + region + "/config/oosConfig";
    }

    public static String getProcessLogConfigPath(String region) {
        return OOS_ROOT + "/dataRegion/" + region + "/config/processLogConfig";
    }

    public static String getBackoffConfigPath(String region){
        return OOS_ROOT+"/dataRegion/"+region+"/config/backoffConfig";
    }

    public static String getContentSecurityConfigPath(String region){
        return OOS_ROOT + "/dataRegion/"+region+"/config/contentSecurityConfig";
    }

    public static String getLifecycleConfigPath(String region){
        return OOS_ROOT + "/dataRegion/"+region+"/config/lifecycleConfig";
    }

    /**
     * Region r1 gives /oos/locks/r1/processLog/lock, so each region gets its own lock node for the
     * same job; the two getters below follow the same pattern.
     */
    public static String getLogLock(String region) {
        return OOS_ROOT + "/locks/" + region + "/processLog/lock";
    }

    public static String getFetchLogLock(String region) {
        return OOS_ROOT + "/locks/" + region + "/fetchLog/lock";
    }

    public static String getArchiveLock(String region) {
        return OOS_ROOT + "/locks/" + region + "/archive/lock";
    }
}
