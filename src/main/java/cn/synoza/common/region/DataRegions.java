/*
 * Keeps an in-memory copy of every data region listed under /oos/dataRegion in a DSyncService, and
 * writes read/write flag changes back to it. The static block opens the service, takes the current
 * child list and calls init. A children listener calls init again on each change. init drops
 * regions whose node has gone. For each new name it listens on that node, stores the DValue in
 * dvalues and parses the bytes into a DataRegionInfo held in datas. A later change to a node
 * builds a fresh DataRegionInfo and replaces that region's entry.
 */
package cn.synoza.common.region;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataRegions监听DSyncService中的/oos/dataRegion目录下的所有的Region的信息
 * <p>
 * 如果有新增的Region, 则进行监听对应Node的内容, 并默认该Node的内容.
 * <p>
 * 如果子Node有变化, 则重新加载其中所有Node的内容
 * 
 */
public class DataRegions {

    private static final Log log = LogFactory.getLog(DataRegions.class);
    /**
     * Replaced as a whole by the children listener rather than edited in place.
     */
    private static List<String> regions;
    /**
     * Keyed by region name; a key here also marks a region whose node is already being listened
     * to, which init uses to skip it.
     */
    private static Map<String, DValue> dvalues = new ConcurrentHashMap<>();
    private static Map<String, DataRegionInfo> datas = new ConcurrentHashMap<>();
    private static DSyncService dsync;

    static {
        try {
            dsync = new DSyncService(GlobalHHZConfig.getQuorumServers(), GlobalHHZConfig.getSessionTimeout());
            regions = dsync.listenOnChildrenNode("/oos/dataRegion", new DListener() {

                @Override
                public void onChanged() {
                    // not do now
                }

                @Override
                public void onChildrenChanged(List<String> children) {
                    regions = children;
                    init(regions);
                }

            });
            init(regions);
        } catch (IOException e) {
            log.error("Init DSyncService failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so a child-list change that arrives while another init runs can't interleave
     * its adds and removals with that run. Example: children [a, b] then [b, c] leaves b's
     * listener and data untouched, drops a from both maps and sets up c.
     */
    private static synchronized void init(List<String> regionNames) {
        try {
            // A region whose node is gone is dropped.
            dvalues.keySet().retainAll(regionNames);
            datas.keySet().retainAll(regionNames);
            for (String regionName : regionNames) {
                // Skipping known regions keeps one listener per node instead of adding another on
                // every child change.
                if (dvalues.containsKey(regionName)) {
                    continue;
                }
                final String regionPath = "/oos/dataRegion/" + regionName;
                DValue dvalue = dsync.listen(regionPath, new DListener() {

                    @Override
                    public void onChanged() {
                        // Fetched by name from dvalues instead of captured, since the local dvalue
                        // is assigned only after listen returns.
                        DValue dvalue = dvalues.get(regionName);
                        // Same class-level lock as the first parse in init, so that parse and a
                        // change notification never run at the same time.
                        synchronized (DataRegionInfo.class) {
                            DataRegionInfo data = new DataRegionInfo();
                            try {
                                data.parse(regionName, dvalue.get());
                                datas.put(regionName, data);
                            } catch (InterruptedException | JSONException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                });
                synchronized (DataRegionInfo.class) {
                    // Registered before parsing so the DataRegionInfo's set() can find this
                    // region's DValue.
                    dvalues.put(regionName, dvalue);
                    DataRegionInfo data = new DataRegionInfo();
                    try {
                        data.parse(regionName, dvalue.get());
                        datas.put(regionName, data);
                    } catch (JSONException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an interrupted read or a wr value out of range, ends the
            // process with status -1.
            log.error("Init DataRegions failed.", e);
            System.exit(-1);
        }
    }

    /**
     * 获取数据Region的英文名数组表
     *
     */
    public static List<String> getAllRegions() {
        // A later child change replaces the field, so a view taken earlier still wraps the list it
        // was given.
        return Collections.unmodifiableList(regions);
    }

    /**
     * 通过Region的英文名, 获取相应的数据Region服务的相关信息
     *
     */
    public static DataRegionInfo getRegionDataInfo(String regionENName) {
        // Returns null for a name not in datas, including a region whose first parse failed.
        return datas.get(regionENName);
    }


    /**
     * One region's connection data and read/write flags, filled from its node's JSON; the flag
     * methods change wr under lock and write the whole record back with set().
     */
    public static class DataRegionInfo {

        /**
         * Bit flags within wr: R is bit 0 and W is bit 1, so wr ranges from 0 to 3, and 3 means
         * both read and write are on.
         */
        private static final int W = 2;
        private static final int R = 1;

        private final Object lock = new Object();

        private volatile String name;
        private volatile String hostName;
        private volatile String accessKey;
        private volatile String secretKey;
        private volatile int port;
        private volatile int wr;
        private volatile int code;
        private volatile String chName;

        void parse(String regionName, byte[] data) throws JSONException {
            this.name = regionName;
            deserialize(data);
        }

        public String getName() {
            return name;
        }

        public String getHost() {
            return hostName;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public int getPort() {
            return port;
        }

        public int getCode() {
            return code;
        }

        public String getCHName() {
            return chName;
        }

        public void startRead() throws Exception {
            synchronized (lock) {
                // Sets only the read bit: wr 2 becomes 2 | 1 = 3, and wr 3 stays 3.
                wr = wr | R;
                set();
            }
        }

        public void stopRead() throws Exception {
            synchronized (lock) {
                wr = wr & (~R);
                set();
            }
        }

        public boolean canRead() {
            return (wr & R) != 0;
        }

        public void startWrite() throws Exception {
            synchronized (lock) {
                wr = wr | W;
                set();
            }
        }

        public void stopWrite() throws Exception {
            synchronized (lock) {
                wr = wr & (~W);
                set();
            }
        }

        public boolean canWrite() {
            return (wr & W) != 0;
        }

        /**
         * Serializes all fields as UTF-8 JSON and stores them in this region's DValue, the node
         * that init listens on.
         */
        public void set() throws Exception {
            byte[] data = toJson().toString().getBytes(Consts.CS_UTF8);
            dvalues.get(name).set(data);
        }

        /**
         * name is left out; it comes from the node path when the data is parsed.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hostName", hostName);
            jsonObject.put("accessKey", accessKey);
            jsonObject.put("secretKey", secretKey);
            jsonObject.put("port", port);
            jsonObject.put("wr", wr);
            jsonObject.put("code", code);
            jsonObject.put("chName", chName);
            return jsonObject;
        }

        public void deserialize(byte[] data) throws JSONException {
            String jsonString = new String(data, Consts.CS_UTF8);
            JSONObject jsonObject = new JSONObject(jsonString);
            wr = jsonObject.getInt("wr");
            // Accepts only 0 to 3, the values that R and W can form; a missing key or a wrong type
            // has already failed as a JSONException.
            if (wr < 0 || wr > (W | R)) {
                throw new IllegalArgumentException("Wrong wr value");
            }
            hostName = jsonObject.getString("hostName");
            accessKey = jsonObject.getString("accessKey");
            secretKey = jsonObject.getString("secretKey");
            port = jsonObject.getInt("port");
            code = jsonObject.getInt("code");
            chName = jsonObject.getString("chName");
            // keep the secret key out of the log
            jsonObject.remove("secretKey");
            log.info("The data of Region=" + name + " has changed: " + jsonObject);
        }

    }

}
