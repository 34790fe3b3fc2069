/*
 * Holds the string constants for Ganglia reporting: metric names, prefixes and suffixes for
 * building names, unit labels, value types, and group names. The unit and type strings fit the
 * yName and yType arguments of GangliaPlugin, which upper-cases the type before looking it up as a
 * GMetricType. Every field is public, static and not final, so any code can reassign one at
 * runtime.
 */
package cn.synoza.common.ganglia;

public class GangliaConsts{
    /**
     * Timing metric names for put and get requests; the per-M pair below are separate names.
     */
    public static String TOTAL_PUT_GET_AVERAGE_TIME = "total_put_get_average_time";
    public static String PRE_PROCESS_AVERAGE_TIME = "preprocess_average_time";
    public static String PUT_AVERAGE_TIME = "put_average_time";
    public static String GET_AVERAGE_TIME = "get_average_time";

    public static String PUT_DIFF_AVERAGE_TIME = "put_diff_average_time";
    public static String GET_DIFF_AVERAGE_TIME = "get_diff_average_time";

    public static String PIN_AVERAGE_TIME = "pin_average_time";

    public static String PUT_AVERAGE_TIME_PER_M = "put_average_time_perM";
    public static String GET_AVERAGE_TIME_PER_M = "get_average_time_perM";
    public static String WRITE_BUCKET_LOG_AVERAGE_TIME = "write_bucket_log_average_time";

    public static String PREPARE_LOG_AVERAGE_TIME = "prepare_log_average_time";

    /**
     * Ends in an underscore, and the three RESPONSE_CODE_GET_200 names below begin with this same
     * text.
     */
    public static String RESPONSE_CODE_PREFIX = "response_code_";

    public static String RESPONSE_RATIO_PREFIX = "response_ratio_";

    /**
     * Disk space metric names; they fit the GROUP_NAME_RESOURCE_MANAGER_DISK_SPACE group.
     */
    public static String MAX_AVAILABLE_SPACE_PERCENTAGE = "max_available_space_percentage";
    public static String MAX_UNUSED_SPACE_PERCENTAGE = "max_unused_space_percentage";
    public static String DIFF_BETWEEN_MAX_AND_MIN_DISK_CAPACITY = "diff_between_max_and_min_disk_capacity";

    // res_man messsage queue size
    public static String MQ_SPEED_SUFFIX = "_speed";
    /**
     * Both end in a suffix beginning with an underscore, so they are not complete metric names by
     * themselves.
     */
    public static String MQ_NUM_SUFFIX = "_num";

    // disk auto offline
    public static String DISK_AUTO_OFF_LINE_ERROR = "disk_auto_offline_error";

    /**
     * Max, min, std and average pairs for put and get metadata timing, one name per statistic.
     */
    public static String PUT_META_MAX_TIME = "put_meta_max_time";
    public static String GET_META_MAX_TIME = "get_meta_max_time";
    public static String PUT_META_MIN_TIME = "put_meta_min_time";
    public static String GET_META_MIN_TIME = "get_meta_min_time";
    public static String PUT_META_STD_TIME = "put_meta_std_time";
    public static String GET_META_STD_TIME = "get_meta_std_time";
    public static String PUT_META_AVERAGE_TIME = "put_meta_average_time";
    public static String GET_META_AVERAGE_TIME = "get_meta_average_time";

    /**
     * Connection counts are split by IPv4 and IPv6 for the current count only; the put and get
     * counts have one name each.
     */
    public static String API_CURRENT_CONNECT_NUM_IPV4 = "api_current_connection_num_ipv4";
    public static String API_CURRENT_CONNECT_NUM_IPV6 = "api_current_connection_num_ipv6";
    public static String API_PUT_CONNECT_NUM = "api_put_connection_num";
    public static String API_GET_CONNECT_NUM = "api_get_connection_num";

    // director send receive api server bytes;
    public static String API_INCOMING_BYTES_IPV4 = "api_incoming_bytes_ipv4";
    public static String API_INCOMING_BYTES_IPV6 = "api_incoming_bytes_ipv6";
    public static String API_OUTGOING_BYTES_IPV4 = "api_outgoing_bytes_ipv4";
    public static String API_OUTGOING_BYTES_IPV6 = "api_outgoing_bytes_ipv6";

    // api send receive director bytes;
    public static String API_LAST_INCOMING_BYTES_IPV4 = "api_last_incoming_bytes_ipv4";
    public static String API_LAST_INCOMING_BYTES_IPV6 = "api_last_incoming_bytes_ipv6";
    public static String API_LAST_OUTGOING_BYTES_IPV4 = "api_last_outgoing_bytes_ipv4";
    public static String API_LAST_OUTGOING_BYTES_IPV6 = "api_last_outgoing_bytes_ipv6";

    public static String ORIGIN_CURRENT_CONNECT_NUM = "origin_current_connection_num";
    public static String ORIGIN_INCOMING_BYTES = "origin_incoming_bytes";
    public static String ORIGIN_OUTGOING_BYTES = "origin_outgoing_bytes";

    /**
     * Both hotpot names fit the GROUP_NAME_DISKER_HOTPOT_PDISK group.
     */
    public static String HOTPOT_PDISK_ID = "hotpot_pdisk_id";

    public static String HOTPOT_PDISK_ACCESS_NUM = "hotpot_pdisk_access_num";

    public static String INTERNAL_API_CURRENT_CONNECT_NUM = "internal_api_current_connection_num";
    public static String INTERNAL_API_INCOMING_BYTES = "internal_api_incoming_bytes";
    public static String INTERNAL_API_OUTGOING_BYTES = "internal_api_outgoing_bytes";

    public static String LOG_HEARTBEAT = "log_heartbeat";
    /**
     * Both take the same text as LOG_HEARTBEAT, copied once when the class is initialised, so
     * later reassigning LOG_HEARTBEAT does not change them. Because the three metric names are
     * equal, only the GROUP_NAME_LOG_* values below tell these reports apart.
     */
    public static String LOG_RESEND_COUNT = LOG_HEARTBEAT;
    public static String LOG_DAMAGED_COUNT = LOG_HEARTBEAT;

    public static String COUNT_ERROR = "count_error";

    public static String RESPONSE_CODE_GET_200_BUT_READ_FROM_OSTOR_ERROR = "response_code_get_200_but_read_from_ostor_error";
    public static String RESPONSE_CODE_GET_200_BUT_WRITE_TO_CLIENT_ERROR = "response_code_get_200_but_write_to_client_error";
    public static String RESPONSE_CODE_GET_200_OTHER_ERROR = "response_code_get_200_other_error";

    public static String DISKER_THREAD_USAGE = "disker_threadpool_usage";

    public static String OSTOR_ID_STATUS = "ostor_id_status";

    /**
     * These are unit labels, sent as the units of a metric, for example "%" for a percentage or
     * "bytes/s" for a rate.
     */
    public static String YNAME_NUM = "num";
    public static String YNAME_PERCENTAGE = "%";
    public static String YNAME_MILLISECOND = "millisecond";
    public static String YNAME_BYTES_PER_SECOND = "bytes/s";
    public static String YNAME_BYTES = "bytes";

    /**
     * After upper-casing, these become INT32 and DOUBLE, which are GMetricType constants; any
     * other text fails that lookup.
     */
    public static String YTYPE_INT32 = "int32";
    public static String YTYPE_DOUBLE = "double";


    // resource manager
    public static String GROUP_NAME_RESOURCE_MANAGER_DISK_SPACE = "oos_disk_space";
    public static String GROUP_NAME_RESOURCE_MANAGER_MESSAGE_QUEUE = "oos_mq";

    // logserver
    public static String GROUP_NAME_LOG_RESPONSE_CODE = "oos_response_code";
    // logserver, frontend
    public static String GROUP_NAME_CONSOLE_DISK_AUTO_OFFLINE = "oos_disk_auto_offline";
    public static String GROUP_NAME_LOG_PUT_GET_META_TIME = "oos_put_get_meta_time";
    public static String GROUP_NAME_LOG_PUT_GET_TIME = "oos_put_get_time";
    public static String GROUP_NAME_API_SERVER_HTTP_CONNECTION = "oos_api_server_http_connection";
    public static String GROUP_NAME_INTERNAL_API_SERVER_HTTP_CONNECTION = "oos_internal_api_server_http_connection";
    public static String GROUP_NAME_ORIGIN_SERVER_HTTP_CONNECTION = "oos_origin_server_http_connection";

    public static String GROUP_NAME_MIGRATE_SCANNER = "oos_migrate_scanner";

    public static String GROUP_NAME_DISKER_HOTPOT_PDISK = "oos_hotpot_pdisk";

    // resource manager
    public static String GROUP_NAME_RESOURCE_MANAGER_DISK_STATUS = "oos_disk_status";

    /**
     * Three separate groups that share the single metric name log_heartbeat.
     */
    public static String GROUP_NAME_LOG_HEARTBEAT = "oos_log_heartbeat";
    public static String GROUP_NAME_LOG_RESEND_COUNT = "oos_log_resend_file_count";
    public static String GROUP_NAME_LOG_DAMAGED_COUNT = "oos_log_damaged_file_count";

    public static String GROUP_NAME_COUNT_ERROR = "oos_count_error";

    public static String GROUP_NAME_OOS_DISKER_THREADPOOL = "oos_disker_threadpool";

    public static String GROUP_NAME_OSTOR_STATUS = "ostor_status";

}
