/*
 * Keeps the list of metadata region ids read from the /oos/metaRegion node of a DSyncService. The
 * static block listens on the node and parses its current value, and each change parses it again.
 * Parsing expects {"RSRegion": {id: {group: [server, ...]}}}. It builds a complete new map and
 * only then swaps it in, so a payload that fails anywhere leaves the previous map in place.
 */
package cn.synoza.common.region;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MetaRegions用于监听描述{@code MetaRegion}的Node内容的变化
 * <p>
 * 监听的Node的名字是: "/oos/metaRegion"
 * 
 */
public class MetaRegions {

    private static final Log log = LogFactory.getLog(MetaRegions.class);

    private static DValue metaRegion;
    // Empty until a node parses, so a malformed node at startup lists no region.
    private static Map<String, Map<String, List<String>>> regions = new ConcurrentHashMap<>();

    static {
        try {
            DSyncService dsync = new DSyncService(GlobalHHZConfig.getQuorumServers(), GlobalHHZConfig
                    .getSessionTimeout());
            metaRegion = dsync.listen("/oos/metaRegion", new DListener() {

                @Override
                public void onChanged() {
                    // An interrupted read is ignored and the previous map is kept.
                    try {
                        byte[] v = metaRegion.get();
                        parse(v);
                    } catch (InterruptedException e) {
                    }
                }

            });
            byte[] v = metaRegion.get();
            parse(v);
        } catch (IOException | InterruptedException e) {
            log.error("Init DSyncService failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Any exception, including a missing RSRegion key, is logged here and swallowed.
     */
    private static void parse(byte[] data) {
        try {
            String stringData = Bytes.toString(data);
            JSONObject jo = new JSONObject(stringData);
            JSONObject rsRegion = jo.getJSONObject("RSRegion");
            parseRSRegion(rsRegion);
        } catch (Exception e) {
            log.error("Unexpected exception parsing Data", e);
        }
    }

    private static void parseRSRegion(JSONObject jo) throws JSONException {
        // Built aside so readers never see a half-filled map. Example: {"r1": {"g1": ["s1",
        // "s2"]}} gives {r1={g1=[s1, s2]}}.
        Map<String, Map<String, List<String>>> tmpRegions = new ConcurrentHashMap<>();
        for (Iterator<String> keyItr = jo.keys(); keyItr.hasNext();) {
            String rsRegionId = keyItr.next();
            // Each top-level key is a region id, and its value must be an object of groups, or a
            // JSONException ends the parse.
            JSONObject groups = jo.getJSONObject(rsRegionId);
            Map<String, List<String>> tmpGroups = tmpRegions.get(rsRegionId);
            if (tmpGroups == null) {
                tmpGroups = new HashMap<>();
                tmpRegions.put(rsRegionId, tmpGroups);
            }
            for (Iterator<String> groupIds = groups.keys(); groupIds.hasNext();) {
                String groupId = groupIds.next();
                List<String> servers = tmpGroups.get(groupId);
                if (servers == null) {
                    servers = new ArrayList<>();
                    tmpGroups.put(groupId, servers);
                }

                JSONArray serversJA = groups.getJSONArray(groupId);
                for (int i = 0; i < serversJA.length(); i++) {
                    // A non-string entry throws ClassCastException, which parse catches, dropping
                    // the whole update.
                    servers.add((String) serversJA.get(i));
                }
            }
        }
        regions = tmpRegions;
        log.info("MetaRegions has changed::" + regions);
    }

    /**
     * 获取元数据的所有Region name
     *
     */
    public static List<String> getAllRegions() {
        // A copy of the region ids in the map's own iteration order; changing it does not affect
        // the stored map.
        return new ArrayList<>(regions.keySet());
    }

}
