/*
 * Holds shared constants for the storage service: size and count limits, header names, file
 * suffixes and directory names, status codes and a few values read from the runtime environment
 * when the class loads. Every member is static, so callers read them as Consts.NAME without
 * creating an instance. Most fields are final and fixed at compile time, but the charset and
 * string fields declared without final, together with ONE_MINITE and SLEEP_TIME, can be reassigned
 * at runtime, and any such change is seen by every reader in the JVM.
 */
package cn.synoza.common;

import java.nio.charset.Charset;

/**
 * Pure holder of static values; it has no behaviour, so a change here takes effect wherever a
 * constant is read.
 */
public class Consts {
	public static String STR_UTF8 = "UTF-8";
	/**
	 * Charset.forName runs once, when the class is initialised; UTF-8 is a charset every Java
	 * platform must support, so this lookup does not fail.
	 */
	public static Charset CS_UTF8 = Charset.forName("UTF-8");
	/**
	 * An upper bound on a count of buckets, kept as an int so it compares directly with collection
	 * sizes.
	 */
	public static final int MAX_BUCKET_NUM = 10;
	
	/**
	 * The maximum Amazon S3 file size is *5TB*
	 */
	public static final long MAX_LENGTH = 5497558138880l;// 5*1024*1024*1024*1024
	/**
	 * The l suffix keeps the product in long arithmetic, giving 27487790694400, five times
	 * MAX_LENGTH.
	 */
	public static final long MULTI_MAX_LENGTH = 5497558138880l*5;

	public static final int MAX_USER_METADATA_LENGTH = 2*1024; // 2KB, 包含元数据名称和元数据内容的总大小，而不仅仅是内容的大小
	/**
	 * 20*1024 gives 20480 bytes.
	 */
	public static final int MAX_FORM_POST_FIELDS_LENGTH = 20*1024; // 20k, main fields.
	
	/**
	 * 1024 is the upper bound for an object name's length.
	 */
	public static final int MAX_OBJECT_NAME_LENGTH = 1024; // 1kB
	
	//The maximum number of objects to return can not exceed this constant for list.
	public static final int LIST_OBJECTS_MAX_KEY = 1000;
	
	// : in milliseconds
	public static final int MAX_SESSION_TIME = 30 * 60 * 1000;
	
	/**
	 * Header name that carries the source of a copy operation.
	 */
	public static final String X_AMZ_COPY_SOURCE = "x-amz-copy-source";
	
	public static final int EMAIL_MIN_LENGTH = 1;
	/**
	 * Together with EMAIL_MIN_LENGTH, this gives the length bounds for an email field.
	 */
	public static final int EMAIL_MAX_LENGTH = 64;
	
	
	public static final int PASSWORD_MIN_LENGTH = 8;
	/**
	 * Length bounds for a password, paired with PASSWORD_MIN_LENGTH: 8 and 20.
	 */
	public static final int PASSWORD_MAX_LENGTH = 20;
	
	public static final int DISPLAYNAME_MAX_LENGTH = 20;

	public static final int COMPANYNAME_MAX_LENGTH = 40;
	public static final int COMPANYADDRESS_MAX_LENGTH = 60;
	
	public static final int MOBILEPHONE_MAX_LENGTH = 20;
	public static final int PHONE_MAX_LENGTH = 20;

	public static final int VERIFY_IMAGE_WIDTH = 94;
	/**
	 * Pixel size of the verification image, used together with VERIFY_IMAGE_WIDTH.
	 */
	public static final int VERIFY_IMAGE_HEIGHT = 32;
	
	
	/**
	 * 8192 is the header size handed to the connector.
	 */
	public static final int CONNECTOR_REQUEST_HEADER_SIZE = 8192;
	
	public static final int DEFAULT_BUFFER_SIZE = 4096;
	
	/**
	 * The declared encoding matches STR_UTF8, so XML bodies built with this prefix must be written
	 * with CS_UTF8.
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	/**
	 * The product 1024*1024*1024 is computed in int (1073741824, below Integer.MAX_VALUE) and then
	 * widened to long, so GB must stay a long for products such as 5*GB to avoid int overflow.
	 */
	public static final long GB = 1024*1024*1024;
	public static final long MB = 1024*1024;
	public static final int KB = 1024;
	public static final int TEN = 10;
	public static final int HUNDRED = 100;
	public static final long THOUSAND = 1000;
	/**
	 * THOUSAND is a long, so this product is long arithmetic and equals 10000.
	 */
	public static final long TEN_THOUSAND = 10 * THOUSAND;
	
	/**
	 * Ten seconds, the unit stated in the comment.
	 */
	public static final int COOKIE_MAXAGE = 10; // : seconds
	
	public static final int OWNER_STATUS_RIGHT = 0;//: 用户状态正常（已付款）
	public static final int OWNER_STATUS_PAY = 1;// : 用户状态未付款
	public static final int OWNER_STATUS_FROZEN = 2;// : 用户状态冻结
	/**
	 * Credit starts at the lower end of the stated range and may only rise to 0.
	 */
	public static final int OWNER_CREDIT = -100;//: 用户的信用值初始化为-100, 范围值[-100, 0]
	/**
	 * Default price id, given as a long to match the id type.
	 */
	public static final long OWNER_PRICEID = 1;//: 用户名称与priceId的映射
	
	public static final String POLICY_VERSION = "2012-10-17";

	/**
	 * minimum upload part size is 5M byte, except the last part.
	 */
	public static final long UPLOAD_PART_MINSIZE = 5242880L;
	
	/**
	 * maximum upload part number is 10000. 
	 */
	public static final int UPLOAD_PART_MAXNUM = 10000;
	
	/**
	 * maximum list upload part number is 1000. 
	 */
	public static final int LIST_UPLOAD_PART_MAXNUM = 1000;

	/**
	 * Without the 5l suffix, 5*1024*1024*1024 would be computed in int and overflow, because
	 * 5368709120 exceeds Integer.MAX_VALUE; the suffix gives the intended 5368709120 bytes.
	 */
	public static final long MIN_COPY_PART_SIZE = 5l * 1024 * 1024 * 1024; // : 5GB

	//方便OSTOR和AccountManger间交互时校验
	public static final int REGISTER_FROM_OOS = 1; //: 直接向OSTOR的注册 
	public static final int REGISTER_FROM_YUNPORTAL = 2; //: 通过云开放平台的注册
	/**
	 * The three REGISTER_FROM codes 1, 2 and 3 are distinct, so a receiver can tell the
	 * registration source from the number alone.
	 */
	public static final int REGISTER_FROM_UDB = 3; //: 通过云平台的注册
	
	/**
	 * Upper bound for a bucket log prefix length.
	 */
	public static final int BUCKET_LOG_PREFIX_MAX_LENGTH = 900;
	
	public static final String XMLNS = "http://s3.amazonaws.com/doc/2006-03-01/";
	
	/**
	 * A value in minutes, so callers must convert it before comparing with millisecond clocks.
	 */
	public static final int PUBLIC_URL_INVALIDATION_TIME = 15; // : minute
	public static final int FROZEN_VALIDATION_HOURS = 24; // : 用户被冻结后onload资源当天内有效
	public static final String S3_ENDPOINT = "s3.amazonaws.com";
	
	public static final int ACCESS_KEY_LENGTH = 20;
	/**
	 * Expected lengths of an access key and a secret key, checked as a pair.
	 */
	public static final int SECRET_KEY_LENGTH = 40;
	//GET ACCESS KEY 每次拿到的默认数量
	public static final int LIST_ACCESS_KEY_DEFAULT = 100;
	//GET ACCESS KEY 每次拿到的最大数量
	public static final int LIST_ACCESS_KEY_MAXNUM = 1000;
	//为简单而简单，应该在页面根据不用用户状态强制体现
	@SuppressWarnings("unused")
	public static final int MAX_AK_NUM = 10;
	
	public static final String SERVICE_TAG = "OOS";
	/**
	 * SERVICE_TAG and PRODUCT_TAG hold the same string, yet they stay separate so each can be
	 * changed on its own.
	 */
	public static final String PRODUCT_TAG = "OOS";
	
	/**
	 * Used when a request gives no content type.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	
	public static final String SUFFIX_FETCHED = ".fetched";
	/**
	 * Suffixes appended to file names to mark their processing state.
	 */
	public static final String SUFFIX_TMP = ".tmp";
	
	public static final String KEYWORD_UTC = "UTC";
	
	public static final String TYPE_BILL = "bill";
	
	public static String SUFFIX_PROCESSED = ".processed";
	public static String SUFFIX_CRASHED = ".crashed";
	public static String SUFFIX_LOG = ".log";
	public static String SUFFIX_USER_LOG = ".foruser";
	/**
	 * These suffix fields are not final, so code anywhere can change them at runtime.
	 */
	public static String SUFFIX_ARCHIVE = ".zip";
	
	public static String PATH_ACCESSLOGS = "accesslogs";
	public static String PATH_SEND = "send";
	public static String PATH_RESEND = "reSend";
	public static String PATH_PROCESSED = "processed";
	public static String PATH_DAMAGED = "damaged";
	public static String PAHT_STORAGELOGS = "storagelogs";
	/**
	 * Directory names used under a log root; PAHT_STORAGELOGS is spelled this way, so callers must
	 * use that exact name.
	 */
	public static String PATH_FLOWLOGS = "flowlogs";
	
	public static String ATTRIBUTE_OBJECT_SIZE = "objectSize";
	public static String ATTRIBUTE_LENGTH = "length";
	/**
	 * Attribute keys read from stored object metadata.
	 */
	public static final String ATTRIBUTE_STORAGE_ID = "storageId";
	
	public static final String STORAGE_CLASS_STANDARD = "STANDARD";
	/**
	 * Values of the storage-class setting.
	 */
	public static final String STORAGE_CLASS_REDUCEDREDUNDANCY = "REDUCED_REDUNDANCY";
	
	/**
	 * Header name carrying a last-modified value.
	 */
	public static final String X_SYNOZA_LASTMODIFIED = "x-synoza-lastModified";
	
	
	//Monitor visual
	public static int ONE_MINITE = 60000;
	/**
	 * Both values can be changed at runtime because they are not final.
	 */
	public static int SLEEP_TIME = 85800;
	
	//for haproxy weight control.
	public static final String OSTOR_WEIGHT_CONTROL_CONSOLE = "console";
	/**
	 * Values that name the source of a weight-control command.
	 */
	public static final String OSTOR_WEIGHT_CONTROL_HAPROXY = "haproxy";
	
	/**
	 * Read once from the JVM property when the class loads: "\n" on Linux and "\r\n" on Windows,
	 * so a later change to the property is not reflected here.
	 */
	public static final String SEPARATOR = System.getProperty("line.separator");
	
	// for lifecycle 
	public static final int LIFECYCLE_RULES_MAX_SIZE = 100;
	public static final int LIFECYCLE_RULEID_MAX_LENGTH = 255;
	public static final int LIFECYCLE_PREFIX_MAX_LENGTH = 1024;
	/**
	 * Limits for lifecycle rule ids and prefixes, and the length used for a generated rule id.
	 */
	public static final int LIFECYCLE_RANDOM_RULEID_LENGTH = 48;
	
	/**
	 * Name of the region that holds global data.
	 */
	public static final String GLOBAL_DATA_REGION = "global";
	
	/**
	 * Upper bound for a tag name's length.
	 */
	public static final int TAG_NAME_MAX_LENGTH = 50;
	
	//集群复制相关常量
	public static final String X_AMZ_REPLICA_MODE = "x-amz-replica-mode";
	public static final String X_AMZ_SRC_REPLICA_MODE = "x-amz-src-replica-mode";
	public static final String X_AMZ_DST_REPLICA_MODE = "x-amz-dst-replica-mode";
	public static final String X_AMZ_BUCKET_NAME = "x-amz-bucket-name";
	public static final String X_SYNOZA_BUCKET_NAME = "x-synoza-bucket-name";
	public static final String X_AMZ_OBJECT_NAME = "x-amz-object-name";
	public static final String X_AMZ_SOURCE_BUCKET_NAME = "x-amz-source-bucket-name";
	public static final String X_AMZ_SOURCE_OBJECT_NAME = "x-amz-source-object-name";
	public static final String X_AMZ_OSTOR_KEY = "x-amz-ostor-key";
	public static final String X_AMZ_OSTOR_ID = "x-amz-ostor-id";
	public static final String X_AMZ_PAGE_SIZE = "x-amz-page-size";
	public static final String X_AMZ_OBJECT_SIZE = "x-amz-object-size";
	public static final String X_AMZ_DST_REGION = "x-amz-dst-region";
	/**
	 * Header names exchanged between clusters during replication.
	 */
	public static final String X_AMZ_FORWARD = "x-amz-forward";
	// add for engine transfer
	public static final String DATE = "Date";
	public static final String AUTHORIZATION = "Authorization";
	public static final String X_SYNOZA_DATA_LOCATION = "x-synoza-data-location";
	/**
	 * Header names used when requests are passed to the engine.
	 */
	public static final String X_SYNOZA_MARKER = "x-synoza-marker";
	
	// for rate limit
	public static final String X_AMZ_LIMITRATE = "x-amz-limitrate";
	public static final String X_AMZ_LIMIT = "x-amz-limit";
	public static final String X_AMZ_LIMIT_RATE_INDEX = "rate";
	/**
	 * The last two values are keys that select the rate or the concurrency part of a limit.
	 */
	public static final String X_AMZ_LIMIT_CONCURRENCY_INDEX = "concurrency";
	// X origin request id, 客户端发来的原生请求id，用于排查时 和客户端请求id 对应上
	public static final String X_SYNOZA_ORIGIN_REQUEST_ID = "origin-request-id";
	
	//add for iceboat 
	public static final String X_SYNOZA_OBJCETS_NUM = "x-synoza-object-number";
	//删除大量文件时，将范围为HBLOCK_POOLS内的文件标识为可回收，其他pool的文件标识为不可回收
	public static final String X_SYNOZA_EXCLUDE_POOLS = "x-synoza-exclude-pools";
	//在版本控制下的删除方式，标识用户想要以何种方式删除文件
	public static final String X_AMZ_VERSION_DELETEMODE = "x-amz-version-deletemode";
	public static final String X_AMZ_VERSION_DELETEMODE_PREFIX = "hblock-prefix";
	/**
	 * The two values accepted by the X_AMZ_VERSION_DELETEMODE header.
	 */
	public static final String X_AMZ_VERSION_DELETEMODE_COMMON = "hblock";
	// for esc calling, readfile buffer size
	public static final int BASE_BUFFER_SIZE = 131072;
	
	// for Ceres and fuser
	// CORS
	public static final String REQUEST_HEADER_ORIGIN = "Origin";
	public static final String REQUEST_HEADER_ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
	public static final String REQUEST_HEADER_ACCESS_CONTROL_REQUEST_HEADERS  = "Access-Control-Request-Headers";
	public static final String RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	public static final String RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
	public static final String RESPONSE_HEADER_ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";
	public static final String RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
	/**
	 * Standard CORS header names, compared exactly as written.
	 */
	public static final String RESPONSE_HEADER_ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
	//CORS最大数量
	public static final int MAX_CORS_RULE_NUMBER = 100;
	/**
	 * 64*1024 gives 65536 bytes as the largest accepted CORS document.
	 */
	public static final int MAX_CORS_XML_SIZE = 64*1024;
	//CORS的rule id 的最大长度
	public static final int MAX_RULE_ID_SIZE = 255;

	//policy json size limit
	public static final long MAX_POLICY_JSON_SIZE = 20 * 1024; //20K
	
	/**
	 * Upper bound for a role name's length.
	 */
	public static final int ROLE_NAME_MAX_LENGTH = 20;
	
	//临时AccessKey最大有效时间
	public static final int MAX_EXPIRE_NUMBER = 604800;
	/**
	 * Lower bound of the valid expiry range, paired with MAX_EXPIRE_NUMBER.
	 */
	public static final int MIN_EXPIRE_NUMBER = 1;
	
	//环境变量，root
	public static final String SYSTEM_ENV_OOS_HOME = System.getenv("OOS_HOME");

	//这里不是-1的时候一定是合法的正数。
	//目前是随流量控制策略调整而变化
	public static final int USER_NO_LIMIT_RATE = -1; // no limit ratio.

	
	public static final String ENABLE = "enable";
	/**
	 * String flags for on and off states.
	 */
	public static final String DISABLE = "disable";
}
