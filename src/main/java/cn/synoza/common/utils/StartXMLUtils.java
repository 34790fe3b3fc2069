/*
 * Reads host lists for named services from start.xml under OOS_HOME, treating it as plain text
 * rather than parsing it as XML. A service's line must begin with <service>, and its hosts are the
 * text between the third and fourth double quote, split on commas. getHosts returns the hosts of
 * the first matching line for one service. getHostsByServices reads the file once for several
 * services and requires each to appear exactly once.
 */
package cn.synoza.common.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * conf/start.xml文件提供对该文件内容的读服务
 * <p>
 * 每个服务占一行, 以服务标签开头, 该行第二个引号内的值是逗号分隔的Host列表
 * 
 */
public final class StartXMLUtils {

    /**
     * Read once at class load; if OOS_HOME is unset, the concatenation yields the path
     * "null/conf/start.xml".
     */
    private static String FILENAME = System.getenv("OOS_HOME") + "/conf/start.xml";
    /**
     * API服务名
     */
    public static final String API_TAG = "oos_api_8080";
    /**
     * Disker服务名
     */
    public static final String DISKER_TAG = "oos_disker";
    /**
     * Rescuer服务名
     */
    public static final String RESCUER_TAG = "oos_rescuer";
    /**
     * Proxy服务名
     */
    public static final String PROXY_TAG = "oos_proxy_9098";

    private StartXMLUtils() {
    }

    /**
     * 根据传入的参数, 获取从start.xml文件中读到的Host服务列表
     *
     */
    public static List<String> getHosts(String service) throws IOException {
        String tag = "<" + service + ">";
        try (FileReader fileReader = new FileReader(FILENAME);
                BufferedReader reader = new BufferedReader(fileReader)) {
            String line;
            while (true) {
                if ((line = reader.readLine()) == null) {
                    // Reaching the end without a matching line is an error, not an empty list.
                    throw new IOException(service + " is not found in " + FILENAME);
                }
                if (line.startsWith(tag)) {
                    // Example: <oos_disker>a="1" b="h1,h2" splits into [<oos_disker>a=, 1, b=,
                    // h1,h2], so index 3 is "h1,h2" and the result is [h1, h2]. Hosts are not
                    // trimmed, so "h1, h2" gives " h2".
                    String[] splited = line.split("\"");
                    if (splited.length < 4) {
                        throw new IOException("Invalid line: " + line);
                    }
                    List<String> result = new LinkedList<>();
                    String hostField = splited[3];
                    // A blank host field gives an empty list rather than a list holding one empty
                    // name.
                    if (!hostField.trim().isEmpty()) {
                        for (String host : hostField.split(",")) {
                            result.add(host);
                        }
                    }
                    return result;
                }
            }
        }
    }

    public static Map<String, Set<String>> getHostsByServices(String... services) throws IOException {
        Map<String, Set<String>> hostsByServices = new HashMap<>();
        try (FileReader fileReader = new FileReader(FILENAME);
             BufferedReader reader = new BufferedReader(fileReader)) {
            for (String line; (line = reader.readLine()) != null;) {
                for (String service : services) {
                    String tag = "<" + service + ">";
                    // Each line is matched against every requested service, so a name passed twice
                    // matches the same line twice and trips the duplicate check.
                    if (line.startsWith(tag)) {
                        String[] splited = line.split("\"");
                        if (splited.length < 4) {
                            throw new IOException("Invalid line: " + line);
                        }
                        Set<String> hosts = new HashSet<>();
                        String hostField = splited[3];
                        if (!hostField.trim().isEmpty()) {
                            for (String host : hostField.split(",")) {
                                hosts.add(host);
                            }
                        }
                        Set<String> previous = hostsByServices.putIfAbsent(service, hosts);
                        if (previous != null) {
                            throw new IOException("Duplicate tag: " + tag);
                        }
                    }
                }
            }
        }
        // Any requested service without a line fails the whole call, naming every missing one; an
        // empty argument list returns an empty map.
        if (hostsByServices.size() != services.length) {
            List<String> notFoundServices = new LinkedList<>();
            for (String service : services) {
                if (! hostsByServices.containsKey(service)) {
                    notFoundServices.add(service);
                }
            }
            throw new IOException("Not found: " + notFoundServices);
        }
        return hostsByServices;
    }

}
