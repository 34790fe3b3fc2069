/*
 * Tracks, for each ostor id, which replica modes each storage class allows, and chooses a page
 * size and mode for an object. A children watch on the ostors node feeds getOstorIds, which
 * registers one config watch for each new id and loads its JSON once. Each load replaces that id's
 * class map and resets the shared default class. getPageSizeAndReplicaMode scans the candidate
 * modes and keeps the one with the smallest stored footprint, and getStorageClass maps a mode back
 * to a class name.
 */
package cn.synoza.common.conf;

import cn.synoza.common.Consts;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.dsync.DListener;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OosZKNode;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class StorageClassConfig {
  private static final Log log = LogFactory.getLog(StorageClassConfig.class);

  /**
   * One page unit of 4096 bytes; the maximum of 4194304 bytes equals 1024 units.
   */
  private static final int BASE_PAGE_SIZE = 4 * 1024;         // 4KB
  private static final int MAX_PAGE_SIZE = 4 * 1024 * 1024;   // 4MB

  private static DSyncService dsync;
  /**
   * Shared by all ids, so the defaultClass of whichever ostor loaded last is the one used.
   */
  private static volatile String defaultClass;

  /* first: ostorId, second: [first: storageClass, second: ReplicaMode]*/
  private static Map<String, Map<String, List<ReplicaMode>>> idToStorageClass =
      new ConcurrentHashMap<String, Map<String, List<ReplicaMode>>>();
  /**
   * Watch handles keyed by ostor id. The map is touched only inside getOstorIds or under the class
   * lock. Ids are only added, never removed, so an id that disappears keeps its watch and its last
   * class map.
   */
  private static Map<String, DValue> ostorIds = new HashMap<String, DValue>();

  static {
    try {
      dsync = new DSyncService(
          RegionHHZConfig.getQuorumServers(),
          RegionHHZConfig.getSessionTimeout());

    } catch (IOException e) {
      throw new RuntimeException("Create DSyncService failed.", e);
    }
    // Registers the children watch and processes the child list returned at registration right
    // away.
    getOstorIds(dsync.listenOnChildrenNode(
        OosZKNode.ostorsNode, new DListener() {
          @Override
          public void onChanged() {
            // Do nothing
          }

          @Override
          public void onChildrenChanged(List<String> ostorIDs) {
            getOstorIds(ostorIDs);
          }
        }
    ));
  }

  /**
   * Synchronized and skips ids already in ostorIds, so repeated children events only add watches
   * for new ids.
   */
  static synchronized void getOstorIds(List<String> ostorIDs) {
    for (final String id : ostorIDs) {
      if (!ostorIds.containsKey(id)) {
        ostorIds.put(
            id, dsync.listen(OosZKNode.getStorageClassConfigPath(id), new DListener() {
              @Override
              public void onChanged() {
                try {
                  synchronized (StorageClassConfig.class) {
                    byte[] data = ostorIds.get(id).get();
                    deserialize(id, data);
                  }
                } catch (Throwable e) {
                  log.error(e.getMessage(), e);
                }
              }
            }));
        // Loads the new id's config immediately, so its class map exists without waiting for a
        // change event.
        try {
          synchronized (StorageClassConfig.class) {
            byte[] data = ostorIds.get(id).get();
            deserialize(id, data);
          }
        } catch (Throwable e) {
          log.error(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Expects {"class": {name: [mode strings]}, "defaultClass": name}. Class names are lower-cased,
   * and a missing key or an unparsable mode raises an exception that is wrapped and rethrown.
   */
  private static void deserialize(String ostorId, byte[] data) {
    if (data == null) {
      return;
    }
    try {
      JSONObject jo = new JSONObject(new String(data, Consts.CS_UTF8));
      JSONObject joClass = jo.getJSONObject("class");

      Iterator<String> iter = joClass.keys();
      Map<String, List<ReplicaMode>> storageClasses = new HashMap<String, List<ReplicaMode>>();
      while (iter.hasNext()) {
        String storageClass = iter.next();
        List<ReplicaMode> replicaModes = new ArrayList<ReplicaMode>();
        JSONArray replicaJsonArray = joClass.getJSONArray(storageClass);
        for (int i = 0; i < replicaJsonArray.length(); ++i) {
          replicaModes.add(ReplicaMode.parser(replicaJsonArray.getString(i)));
        }
        storageClasses.put(storageClass.toLowerCase(), replicaModes);
      }
      // The id's map is replaced before defaultClass is read, so a payload without defaultClass
      // still updates the map but leaves the old default.
      idToStorageClass.put(ostorId, storageClasses);
      defaultClass = jo.getString("defaultClass");

      log.info("The data of StorageClassConfig has changed."
          + " Now the data of StorageClassConfig is:"
          + System.getProperty("line.separator") + jo.toString());
    } catch (Exception e) {
      throw new RuntimeException("Deserialize Error", e);
    }
  }

  /**
   * Get page size(in Bytes) and type(eg: replica[3, 3]) from objSize.
   *
   * @param objSize object size
   * @param storageClass object storage class
   * @param mode if mode is not null, the returned mode is mode, not include in storageClass
   * @param ostorId ostor id
   * @return pair
   */
  public static Pair<Integer, ReplicaMode> getPageSizeAndReplicaMode(
      long objSize, String storageClass, ReplicaMode mode, String ostorId) {
    // A null or empty class falls back to the shared default.
    if (storageClass == null || storageClass.isEmpty()) {
      storageClass = defaultClass;
    }
    List<ReplicaMode> tmpModes;
    if (mode == null) {
      // A given mode bypasses the config map. Otherwise an unknown id or class yields null here,
      // and the loop below throws NullPointerException.
      tmpModes = idToStorageClass.get(ostorId).get(storageClass.toLowerCase());
    } else {
      tmpModes = Arrays.asList(mode);
    }

    ReplicaMode validMode = null;
    int validPageSize = 0;
    // Holds the smallest total stored size found so far; the strict comparison keeps the earlier
    // mode on a tie.
    long minTotalSize = Long.MAX_VALUE;
    for (ReplicaMode rm : tmpModes) {
      if (rm.ec_m == 0) { // Replica mode
        // Replica footprint is objSize times ec_n. The page is 4096 for an empty object, the cap
        // for anything above 4 MiB, and otherwise the size rounded up to a 4096 multiple: 10000
        // bytes gives 3 units, so 12288.
        long totalSize = objSize * rm.ec_n;
        if (totalSize < minTotalSize) {
          validMode = rm;
          if (objSize == 0) {
            validPageSize = BASE_PAGE_SIZE;
          } else if (objSize > MAX_PAGE_SIZE) {
            validPageSize = MAX_PAGE_SIZE;
          } else {
            // pageSize is smaller than MAX_PAGE_SIZE, so there is some slack in this page
            long multiplier = objSize / BASE_PAGE_SIZE;
            if (objSize % BASE_PAGE_SIZE != 0) {
              ++multiplier;
            }
            validPageSize = (int) (multiplier * BASE_PAGE_SIZE);
          }
          minTotalSize = totalSize;
        }
      } else { // Erasure coding mode
        // Raises groupNum until the per-unit page fits the cap. With ec_n=4 and 41943040 bytes:
        // groupNum 1 gives 10485760 and 2 gives 5242880, both too big; 3 gives ceil(853.3)=854
        // units, so 3497984.
        long groupNum = 0;
        long pageSize = 0;
        do {
          ++groupNum;
          long denom = rm.ec_n * groupNum * BASE_PAGE_SIZE;
          long multiplier = objSize / denom;
          if (objSize % denom != 0) {
            ++multiplier;
          }
          pageSize = multiplier * BASE_PAGE_SIZE;
        } while (pageSize > MAX_PAGE_SIZE);
        // An empty object gives multiplier 0, so the page is forced up to one unit.
        if(pageSize == 0){
          pageSize = BASE_PAGE_SIZE;
        }
        long groupSize = pageSize * (rm.ec_n + rm.ec_m);
        // Each group stores ec_n + ec_m pages. The example above gives 3497984 × 6 × 3 = 62963712
        // bytes.
        long totalSize = groupSize * groupNum;
        if (totalSize < minTotalSize) {
          validMode = rm;
          validPageSize = (int) pageSize;
          minTotalSize = totalSize;
        }
      }
    }
    // An empty mode list returns (0, null).
    return new Pair<Integer, ReplicaMode>(validPageSize, validMode);
  }

  /**
   * Throws until some ostor payload has supplied defaultClass; the name is returned upper-cased.
   */
  public static String getDefaultClass() {
    if (defaultClass == null) {
      throw new RuntimeException("No default storage class");
    }
    return defaultClass.toUpperCase();
  }

  public static String getStorageClass(String ostorId, ReplicaMode mode) {
    // Returns the first class, in HashMap iteration order, whose list holds an equal mode. When a
    // mode appears under several classes the pick is not fixed; no match gives null, and an
    // unknown id throws NullPointerException.
    Set<String> storageClass = idToStorageClass.get(ostorId).keySet();
    for (String s : storageClass) {
      List<ReplicaMode> modes = idToStorageClass.get(ostorId).get(s);
      for (ReplicaMode m : modes) {
        if (mode.equals(m)) {
          return s;
        }
      }
    }
    return null;
  }
}
