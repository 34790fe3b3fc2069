/*
 * Holds server-wide settings as static fields with built-in defaults, and overwrites them from a
 * JSON payload fetched through DSyncService from this region's OOS config path. Class
 * initialisation runs in source order. The first static block opens the sync service, the field
 * initialisers then set the defaults, and the last static block registers a change listener and
 * loads the current payload once. The first load and each change callback go through deserialize
 * under the class lock, which copies every matching JSON key onto the non-final field of the same
 * name. Callers read through the static getters, which return whatever the last applied payload or
 * default left in each field.
 */
package cn.synoza.common.conf;

import cn.synoza.common.Consts;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OosZKNode;

import common.util.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

@SuppressWarnings("all")
public class OOSConfig {
  /**
   * Final, so deserialize skips it and a payload can never replace the logger.
   */
  private static final Log log = LogFactory.getLog(OOSConfig.class);
  /**
   * Shared connection opened with the quorum servers and session timeout from RegionHHZConfig; it
   * must exist before the last static block registers its listener.
   */
  private static DSyncService dsync;

  static {
    try {
      dsync = new DSyncService(
          RegionHHZConfig.getQuorumServers(),
          RegionHHZConfig.getSessionTimeout());
    } catch (IOException e) {
      // A RuntimeException thrown from a static initializer surfaces as
      // ExceptionInInitializerError, and any later use of the class then fails with
      // NoClassDefFoundError.
      throw new RuntimeException("Create DSyncService failed.", e);
    }
  }
  /**
   * Public and non-final, so a payload key of the same name overwrites it, and other code can also
   * assign it directly.
   */
  public static int checkBucketName = 1;

  /**
   * The defaults from here on apply only until a payload carries the same key. Each JSON value
   * must suit the field's type: numbers for numeric fields, strings for String fields.
   */
  private static int maxThreads = 300000;
  private static int minThreads = 1000;
  private static int socketlIdleTimeout = 30000;
  private static int acceptQueueSize = 4096;
  private static int serverThreadPool = 300000;
  
  private static String oosSslPasswd = "<keystore-password>";
  private static String oosKeyStore = "/conf/ssl/jettyyunjisuan.jks";
  
  private static int gracefullShutdown = 2000;
  
  /**
   * Array fields are replaced by splitting the JSON value's string form on commas, so "a,b" in the
   * payload becomes {"a", "b"}.
   */
  private static String[] params = {"x-client-request-id","byte-range"};
  
  private static String logdir = "/access_logs/";
  private static int timeDifference = 15;
  
  private static String smtpHost = "smtp.163.com";
  private static String fromEmail = "alarm-sender@mail.example";
  private static String emailPassword = "<email-password>";
  private static int emailPort = 25;
  private static String toEmail = "alarm-receiver@mail.example";
  private static int emailInterval = 180000;
  private static int retryAfterTime = 120;
  
  private static String[] domainSuffix = {"storage.cloudapi.example" };
  private static String[] webSiteEndpoint = {"website-cn.storage-cd.cloudapi.example"};
  private static String[] invalidBucketName = {"storage-cd.cloudapi.example"};
  private static String[] invalidObjectName = {""};
  /**
   * Kept as one comma-separated string; getProxyIp splits it on each read.
   */
  private static String proxyIP = "127.0.0.1";
  private static String portalDomain = "portal.cloud.example";
  private static String iamDomainSuffix = "iam.cloudapi.example";
  private static String cloudTrailDomainSuffix = "cloudtrail.cloudapi.example";
  private static String logUser =  "log@logs.example";
  private static String logBucket = "log-oos";
  private static int cacheTimeout = 1000;
  private static int localCacheMapSize = 2000;
  private static String countRunTime = "0:5";
  private static String countMonthlyRunTime = "0:25";
  
  private static int smallCoreThreadsNum = 50;
  private static int smallMaxThreadsNum = 500;
  private static int smallQueueSize = 10000;
  private static int smallAliveTime = 5000;
  
  /**
   * Has no default and stays null until a payload supplies cwdRoot.
   */
  private static String cwdRoot;

  //bufferPool缓存的最大空间（100MB）
  private static long bufferPoolMaxSize = 100 * 1024 * 1024;
  //上报ganglia的间隔时间
  private static int gangliaInternalTime = 3000;
  //内部调用putObject的时间差
  private static int putObjectDeltaTime = 100;
  //使用相同storageClass时，更换ostorKey计算的最大次数
  private static int ostorKeyTryCount = 10;
  //上行速度前几块盘速度
  private static int topNDisks = 24;
  //ostor权重控制类型
  private static String ostorWeightControl = "console";
  //上行队列最大buffer容量
  private static long proxyBufferSize = 1024 * 1024 * 1024l;
  //最大并发putNum
  private static int maxConcurrentPutNum = 10;
  //ostor版本号
  private static String ostorVersion = "1.0.0.0";
  /**
   * Handle on the watched config node; the listener and the initial load both read the current
   * payload through it.
   */
  private static DValue value;

  private static int internalReadTimeout = 10 * 1000;
  private static int internalConnTimeout = 10 * 1000;

  private static String startSuccessFile = "startup/start_success.txt";
  //ganglia的gmetric路径
  private static String gmetricPath;
  //gmetad的ip地址和端口号
  private static String gmetadAddr;
  //ganglia伪ip前缀
  private static String gangliaFakeIpPrefix = "192.168";
  //分片上传读取request消息的可用permit数量
  private static int multipartReadPermitsNum = 1;
  //上行速度最低下限阀值(kb/s)
  private static int minLimitRate = 128;
  /**
   * A string flag, so the payload must give a JSON string such as "enable"; a JSON boolean cannot
   * be set into a String field and aborts the load.
   */
  private static String clientDefineConnResp = "disable";
  
  // OOS内部调用native proxy超时时间
  public static int readTimeout = 90 * 1000;
  // OOS内部调用native proxy连接超时时间;默认30s
  public static int connectTimeout = 30 * 1000;
  //访问hmaster时用到的读超时时间和连接超时时间
  private static int metaOptTimeout = 10 * 1000;
  
  //一个regionserver的最大并发读数目
  private static int maxConcurrencyPerRegionServer =10;
  
  //批量删除最大成功数
  private static int maxBatchDeleteNum =100;
	  
  //api接口节点的数量
  private static int apiNodeNum =4;

  private static String enableEtagUnmatch = "enable";
  
  //小文件IS线程池最小线程数
  private static int continuousISPoolMinThread = 100;
  //小文件IS线程池最大线程数
  private static int continuousISPoolMaxThread = 10000;
  //小文件IS线程池队列数
  private static int continuousISPoolQueueSize = 1000 * 10;
  //小文件IS线程池空闲时间
  private static int continuousISPoolAliveTime = 3000;
  private static int jettyServerAcceptorsNum = 20;
  
  //离开普通删除操作取多版本数据的size
  private static int multipleVersionDeleteScanNum = 500;
  
  static {
    // This block sits after every field initializer, so loaded values overwrite the defaults. If
    // it were placed above them, the initializers would run afterwards and reset the fields.
    value = dsync.listen(
        OosZKNode.getOOSConfigPath(DataRegion.getRegion().getName()),
        new DListener() {
          @Override
          public void onChanged() {
            try {
              // The class lock serialises this callback with the initial load and with other
              // callbacks, so the field writes of two payloads never interleave.
              synchronized (OOSConfig.class) {
                byte[] data = value.get();
                deserialize(OOSConfig.class, data);
              }
            } catch (Throwable e) {
              // Failures, including the wrapped deserialize error, are only logged. Fields written
              // before the failure keep their new values, and the rest keep their earlier ones.
              log.error(e.getMessage(), e);
            }
          }
        });
    // Loads the payload present at startup, so the fields do not have to wait for a change event
    // to leave their defaults.
    try {
      synchronized (OOSConfig.class) {
        byte[] data = value.get();
        deserialize(OOSConfig.class, data);
      }
    } catch (Throwable e) {
      // Logged rather than thrown, so class initialisation still completes and the getters return
      // the defaults.
      log.error(e.getMessage(), e);
    }
  }

  public static int getMaxThreads() {
    return maxThreads;
  }

  public static int getMinThreads() {
    return minThreads;
  }

  public static int getSocketlIdleTimeout() {
    return socketlIdleTimeout;
  }

  public static int getAcceptQueueSize() {
    return acceptQueueSize;
  }

  public static int getServerThreadPool() {
    return serverThreadPool;
  }
  
  public static String getOosSslPasswd() {
    return oosSslPasswd;
  }

  public static String getOosKeyStore() {
    return oosKeyStore;
  }
  
  public static int getGracefullShutdown() {
    return gracefullShutdown;
  }

  public static String[] getParams() {
    return params;
  }

  public static String getLogdir() {
    return logdir;
  }
  
  public static int getTimeDifference() {
    return timeDifference;
  }
  
  public static String getSmtpHost() {
    return smtpHost;
  }
  
  public static String getFromEmail() {
    return fromEmail;
  }
  
  public static String getEmailPassword() {
    return emailPassword;
  }
  
  public static String getToEmail() {
    return toEmail;
  }
  
  public static int getEmailPort() {
    return emailPort;
  }
  
  public static int getEmailInterval() {
    return emailInterval;
  }
  
  public static int getRetryAfterTime() {
    return retryAfterTime;
  }
  
  public static String[] getDomainSuffix() {
    return domainSuffix;
  }
  
  public static String[] getWebSiteEndpoint() {
    return webSiteEndpoint;
  }

  public static String[] getInvalidBucketName() {
    return invalidBucketName;
  }

  public static String[] getInvalidObjectName() {
    return invalidObjectName;
  }
  
  /**
   * Splits on every call: "a,b" yields ["a", "b"], and the default yields a one-element list.
   * Arrays.asList returns a fixed-size list.
   */
  public static List<String> getProxyIp(){
    return Arrays.asList(proxyIP.split(","));
  }

  public static String getPortalDomain() {
    return portalDomain;
  }

  public static String getLogUser() {
    return logUser;
  }

  public static String getLogBucket() {
    return logBucket;
  }
  
  public static String getIAMDomainSuffix() {
    return iamDomainSuffix;
  }
  
  public static String getCloudTrailDomainSuffix() {
    return cloudTrailDomainSuffix;
  }

  public static int getCacheTimeout() {
    return cacheTimeout;
  }

  public static int getLocalCacheMapSize() {
    return localCacheMapSize;
  }

  public static String getCountRunTime(){
    return countRunTime;
  }

  public static String getCountMonthlyRunTime(){
    return countMonthlyRunTime;
  }
  
  public static int getSmallCoreThreadsNum() {
    return smallCoreThreadsNum;
  }

  public static int getSmallMaxThreadsNum() {
    return smallMaxThreadsNum;
  }

  public static int getSmallQueueSize() {
    return smallQueueSize;
  }

  public static int getSmallAliveTime() {
    return smallAliveTime;
  }

  /**
   * Returns null unless a payload has set cwdRoot.
   */
  public static String getCwdRoot() {
    return cwdRoot;
  }

  public static long getBufferPoolMaxSize() {
    return bufferPoolMaxSize;
  }

  public static int getCheckBucketName() {
    return checkBucketName;
  }

  public static int getGangliaInternalTime() {
    return gangliaInternalTime;
  }

  public static int getPutObjectDeltaTime() {
    return putObjectDeltaTime;
  }

  public static int getOstorkeyTryCount() {
    return ostorKeyTryCount;
  }

  public static int getTopNDisks() {
    return topNDisks;
  }

  public static String getOstorWeightControl() {
    return ostorWeightControl;
  }

  public static long getProxyBufferSize() {
    return proxyBufferSize;
  }

  public static int getMaxConcurrentPutNum() {
    return maxConcurrentPutNum;
  }

  public static String getOstorVersion() {
    return ostorVersion;
  }

  public static int getReadTimeout() {
    return readTimeout;
  }

  public static int getConnectTimeout() {
    return connectTimeout;
  }

  public static int getInternalReadTimeout() {
    return internalReadTimeout;
  }

  public static int getInternalConnTimeout() {
    return internalConnTimeout;
  }

  public static String getStartSuccessFile() {
    return startSuccessFile;
  }

  /**
   * Returns null unless a payload has set gmetricPath.
   */
  public static String getGmetricPath() {
    return gmetricPath;
  }

  /**
   * Returns null unless a payload has set gmetadAddr.
   */
  public static String getGmetadAddr() {
    return gmetadAddr;
  }

  public static String getGangliaFakeIpPrefix() {
    return gangliaFakeIpPrefix;
  }

  public static int getMultipartReadPermitsNum() {
    return multipartReadPermitsNum;
  }

  public static int getMinLimitRate() {
    return minLimitRate;
  }

  public static String getClientDefineConnResp() {
    return clientDefineConnResp;
  }

  public static int getMetaOptTimeout() {
    return metaOptTimeout;
  }

  public static int getMaxConcurrencyPerRegionServer() {
    return maxConcurrencyPerRegionServer;
  }

  public static int getMaxBatchDeleteNum() {
    return maxBatchDeleteNum;
  }
  
  public static int getApiNodeNum() {
    return apiNodeNum;
  }

  public static String getEnableEtagUnmatch() {
    return enableEtagUnmatch;
  }

  public static int getContinuousISPoolMinThread() {
    return continuousISPoolMinThread;
  }

  public static int getContinuousISPoolMaxThread() {
    return continuousISPoolMaxThread;
  }

  public static int getContinuousISPoolQueueSize() {
    return continuousISPoolQueueSize;
  }

  public static int getContinuousISPoolAliveTime() {
    return continuousISPoolAliveTime;
  }
  
  public static int getJettyServerAcceptorsNum() {
    return jettyServerAcceptorsNum;
  }
  
  public static int getMultipleVersionDeleteScanNum() {
    return multipleVersionDeleteScanNum;
  }

  /**
   * Parses the payload as JSON and assigns each declared field of clazz from the key with the same
   * name. clazz is also passed as the target to Field.set, which ignores the target for static
   * fields.
   */
  private static void deserialize(Class<?> clazz, byte[] data) {
    if (data == null) {
      return;
    }
    try {
      // toString returns null for an empty array, so an empty payload changes nothing instead of
      // failing JSON parsing.
      String v = toString(data, 0, data.length);
      if (v == null) {
        return;
      }
      JSONObject jo = new JSONObject(v);
      Field[] fields = clazz.getDeclaredFields();
      for (Field field : fields) {
        // Required because most fields are private; without it Field.set throws
        // IllegalAccessException.
        field.setAccessible(true);
        int m = field.getModifiers();
        // Skips final fields, annotated fields and keys the payload lacks. A payload listing only
        // some keys therefore leaves every other field at its current value.
        if (Modifier.isFinal(m) ||
            field.isAnnotationPresent(JsonUtils.UnJsonable.class) ||
            !jo.has(field.getName())) {
          continue;
        }

        if (field.getType().isArray()) {
          field.set(clazz, jo.get(field.getName()).toString().split(","));
        } else {
          // Field.set unboxes and then widens, so a JSON integer fits an int or long field. A
          // number parsed as Long or a String cannot go into an int field; the
          // IllegalArgumentException ends the loop, and fields already set keep their new values.
          field.set(clazz, jo.get(field.getName()));
        }
      }
      log.info("The data of OOSConfig has changed.");
      // Parsed again from the raw text so that masking works on a separate copy; the fields
      // already hold the real values from jo.
      JSONObject logged = new JSONObject(v);
      // 口令类配置不写入日志
      for (String secret : new String[] {"oosSslPasswd", "emailPassword"}) {
        if (logged.has(secret)) {
          logged.put(secret, "******");
        }
      }
      log.info("Now the data of OOSConfig is:"
          + System.getProperty("line.separator") + logged.toString());
    } catch (Exception e) {
      // Wrapped into one unchecked type; both callers catch and log it.
      throw new RuntimeException("Deserialize Error", e);
    }
  }
  
  /**
   * Returns null for null or empty data and for negative bounds; this class only calls it with
   * offset 0 and the full length.
   */
  private static String toString(byte[] data, int offset, int size) {
    if (data == null || offset < 0 || size < 0 || data.length == 0) {
      return null;
    }
    return new String(data, offset, size, Consts.CS_UTF8);
  }
}
