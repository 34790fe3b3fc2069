/*
 * Records per-operation durations under a named group in a shared map of insertion-ordered maps.
 * init creates the group, and startOpt stores the current time under an operation name. endOpt
 * replaces that time with the elapsed milliseconds. getTimeStats prints the group in the order the
 * operations were first started.
 */
package cn.synoza.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 *     把每个编号的统计数据按顺序记录
 * 使用方法:
 *
 * {@link #init(String)}为该编号的统计数据的建立对象, 只有建立了对象, 才能进行操作
 *
 * 在函数中, 某个操作起始时, 调用{@link #startOpt(String, String)}, 该操作终止时, 调用{@link #endOpt(String, String)}
 *
 * 在函数结尾的时候, 调用{@link #getTimeStats(String)}读取当前记录的这个统计数据
 *
 * 在该统计数据生命周期终止时, 调用{@link #clear(String)}删除对应的统计数据
 *
 * 如:
 * >> void foo() {
 * >> TimeStats.init("fooStats");
 * >> TimeStats.startOpt("fooStats", "operation1");
 * >> TimeStats.endOpt("fooStats", "operation1");
 * >> TimeStats.startOpt("fooStats", "operation2");
 * >> TimeStats.endOpt("fooStats", "operation2");
 * ><p>
 * >> System.out.println(TimeStats.getTimeStats("fooStats"));
 * ><p>
 * >> TimeStats.clear("fooStats");
 * >> }
 * ><p>
 * >> 该段代码会打印出"{operation1: 0, operation2: 1}"
 * </pre>
 * 
 */
public class TimeStats {

    private static Map<String, Map<String, Long>> stats = new ConcurrentHashMap<>();

    public static void init(String statsName) {
        // Calling init again for the same name discards its earlier entries.
        stats.put(statsName, new LinkedHashMap<String, Long>());
    }

    public static void startOpt(String statsName, String optName) {
        Map<String, Long> opts = stats.get(statsName);
        // init must come first for this name; otherwise the lookup gives null and synchronized
        // throws NullPointerException.
        synchronized (opts) {
            opts.put(optName, now());
        }
    }

    public static void endOpt(String statsName, String optName) {
        Map<String, Long> opts = stats.get(statsName);
        synchronized (opts) {
            // Without a prior startOpt, st is null and unboxing it throws NullPointerException.
            Long st = opts.get(optName);
            opts.put(optName, now() - st);
        }
    }

    public static String getTimeStats(String statsName) {
        StringBuilder sb = new StringBuilder("{");
        Map<String, Long> opts = stats.get(statsName);
        synchronized (opts) {
            // n counts the entries left, so the last one closes the brace: two entries give "{a:
            // 3, b: 5}".
            int n = opts.size();
            for (Map.Entry<String, Long> entry : opts.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue());
                if (--n > 0) {
                    sb.append(", ");
                } else {
                    sb.append("}");
                }
            }
            // An empty group skips the loop and yields "{}".
            if (opts.isEmpty()) {
                sb.append("}");
            }
            return sb.toString();
        }
    }

    public static void clear(String statsName) {
        stats.remove(statsName);
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
