/*
 * Dispatches a command line to a registered tool or to an arbitrary class. main picks a path from
 * the first argument: no arguments or "help" list the registry, "help <name>" prints one tool's
 * usage, "run <class>" calls a class's static main by reflection, and anything else is a tool or
 * class name whose Program implementation receives the remaining arguments. Names are resolved
 * through the static map first and fall back to Class.forName. Lookup and instantiation failures
 * go through error, which ends the JVM with status 1, so no caller continues past it.
 */
package cn.synoza.common;

import cn.synoza.common.utils.HostUtils;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 这个类提供统一的启动脚本命令行接口，能方便地启动jetty服务和各种小工具
 * 
 * 1. 启动jetty 命令： java -cp conf:lib/* cn.synoza.common.ProgramStarter jetty ...
 * 这里后面传递的参数都是传递给jetty的
 * 
 * 2. 启动各种小工具 这里可以看到所有可支持的工具 java -cp conf:lib/* cn.synoza.common.ProgramStarter
 * help
 * 
 */
public class ProgramStarter {
    /**
     * Listings, usage text and error messages all go to the standard output stream held when the
     * class is initialised, not to standard error.
     */
    private static final PrintStream out = System.out;

    /**
     * Maps each command name to the tool class it launches. Insertion order is kept, so usage()
     * lists tools in the order they are registered below; keys match case-sensitively, unlike the
     * help and run keywords in main.
     */
    private static Map<String, ProgramDesc> map = new LinkedHashMap<String, ProgramDesc>();

    static {
        // Each class registered here must implement Program and have an accessible no-argument
        // constructor, because help and exec create it with newInstance and cast it; a failure in
        // either step makes the launcher exit through error.
        map.put("jetty", new ProgramDesc("cn.synoza.oos.server.JettyServer",
                "start the jetty server."));
        map.put("proxy", new ProgramDesc(
                "cn.synoza.oos.website.Proxy", "start the proxy."));
        map.put("count", new ProgramDesc("cn.synoza.oos.server.count.Count",
                "usage count everyday from current table to history table."));
        map.put("order", new ProgramDesc("cn.synoza.oos.server.pay.Order",
                "generate order everyday from usageHistory table"));
        map.put("alive", new ProgramDesc("cn.synoza.oos.server.stress",
                "monitor if the OOS is alive."));
        map.put("stress", new ProgramDesc(
                "cn.synoza.oos.server.stress.StressTool", "stress the oos server."));
        map.put("pay", new ProgramDesc(
                "cn.synoza.oos.server.pay.PayServer", "start the pay server."));
        map.put("manage", new ProgramDesc(
                "cn.synoza.oos.server.management.ManagementServer",
                "start the management server."));
        map.put("iam", new ProgramDesc(
                "cn.synoza.oos.iam.server.IAMServer", "start the iam server."));
        map.put("cloudTrail",
                new ProgramDesc("cn.synoza.oos.server.cloudTrail.CloudTrailServer",
                        "start the cloudTrail server."));
        map.put("userCloudTrailUpload",
                new ProgramDesc("cn.synoza.oos.server.cloudTrail.UserCloudTrailUpload",
                        "start the cloudTrail server."));
        map.put("periodUsageStats",
                new ProgramDesc("cn.synoza.oos.server.usage.PeriodUsageStats",
                        "start the usage stat server."));
        map.put("hlogProcess", new ProgramDesc(
                "cn.synoza.oos.hbase.HLogProcess", "start the HbaseLog process."));
        map.put("pidmonitor", new ProgramDesc("cn.synoza.oos.hbase.PidMonitor",
                "start the Pid Monitor."));
        // This key is put again further down; the later put replaces the class and description,
        // while the key keeps this first position in the listing.
        map.put("hbasemonitor", new ProgramDesc(
                "cn.synoza.oos.hbase.HBaseMonitor", "start the Hbase monitor."));
        map.put("gateWayMonitor", new ProgramDesc(
                "cn.synoza.oos.server.stress.GateWayMonitor",
                "start the s3fs gateway monitor."));
        map.put("distributeConfigs", new ProgramDesc(
                "cn.synoza.oos.server.conf.DistributeConfigs", "Distribute Configs."));
        map.put("distributeConf", new ProgramDesc(
                "cn.synoza.oos.conf.DistributeConf", "Distribute Configs with check."));
        map.put("fetchLog", new ProgramDesc(
                "cn.synoza.oos.server.log.FetchLogTool", "fecth log from remote servers"));
        map.put("uploadlog2oos", new ProgramDesc(
                "cn.synoza.oos.server.log.OOSLogTool",
                "process log and upload logs to diffrent buckets"));
        map.put("archiveLog", new ProgramDesc("cn.synoza.oos.server.log.ArchiveTool",
                "archive log"));
        map.put("atmosSla", new ProgramDesc(
                "cn.synoza.oos.server.stress.AtmosSLAMonitor", "Atmos Sla"));
        map.put("hbasesla", new ProgramDesc("cn.synoza.oos.hbase.HBaseHQSLA",
                "start the hbase sla."));
        map.put("oossla", new ProgramDesc(
                "cn.synoza.oos.server.stress.OOSHQSlaMonitor", "start the oos sla."));
        map.put("oosetesla", new ProgramDesc(
                "cn.synoza.oos.server.stress.OOSHQETESlaMonitor", "start the oos sla."));
        map.put("stackTool", new ProgramDesc(
                "cn.synoza.oos.tools.FindMostFreqStackTool",
                "find most frequently stack"));
        map.put("atmossla", new ProgramDesc(
                "cn.synoza.oos.server.stress.AtmosHQSLAMonitor", "start the atmos sla."));
        map.put("atmosetesla", new ProgramDesc(
                "cn.synoza.oos.server.stress.AtmosHQETESLAMonitor",
                "start the atmos sla."));
        map.put("ds", new ProgramDesc(
                "cn.synoza.oos.server.stress.DistributeStress", "DistributeStress"));
        map.put("mqDispatcher", new ProgramDesc(
                "cn.synoza.oos.mq.MQDispatcher", "mqDispatcher"));
        map.put("disker", new ProgramDesc("cn.synoza.oos.ostor.disk3.Disker",
                "start disker"));
        map.put("globalAuditor", new ProgramDesc(
                "cn.synoza.oos.ostor.auditor.GlobalAuditor2", "start globalAuditor"));
        map.put("localAuditor", new ProgramDesc(
                "cn.synoza.oos.ostor.auditor.LocalAuditor", "start localAuditor"));
        map.put("metaAuditor", new ProgramDesc(
                "cn.synoza.oos.ostor.auditor.MetaAuditor", "start metaAuditor"));
        map.put("listener", new ProgramDesc(
                "cn.synoza.oos.ostor.console.OstorListener", "start ostorListener"));
        map.put("rescuer", new ProgramDesc(
                "cn.synoza.oos.ostor.rescuer.RescuerStarter", "start rescuer"));
        map.put("diskerInit", new ProgramDesc(
                "cn.synoza.oos.ostor.disk.DiskerInit", "Disker Init"));
        map.put("dumpDisker", new ProgramDesc(
                "cn.synoza.oos.ostor.disk.DumpDiskerTool", "Disker Init"));
        map.put("clearDisk", new ProgramDesc(
                "cn.synoza.oos.ostor.disk.ClearDeletedData", "clear deleted data"));
        map.put("checkDisk", new ProgramDesc(
                "cn.synoza.oos.ostor.disk.CheckDiskStatus", "watch disk status"));
        map.put("diskManager", new ProgramDesc(
                "cn.synoza.oos.ostor.disk3.DiskManager", "start disk manager"));
        map.put("consoleServer", new ProgramDesc(
                "cn.synoza.oos.ostor.console.ConsoleServer", "start console server"));
        map.put("oosMgrAPIServer", new ProgramDesc(
                "cn.synoza.oos.server.management.OOSMgrAPIServer",
                "start oos mgr api server"));
        // Replaces the entry put earlier under the same key, so this class is the one launched by
        // that name.
        map.put("hbasemonitor", new ProgramDesc(
                "cn.synoza.oos.server.stress.HBaseMonitorAlive", "check hbase is work"));
        map.put("proxyTool", new ProgramDesc(
                "cn.synoza.oos.ostor.tools.ProxyTool", "proxy tool"));
        map.put("routeTool", new ProgramDesc(
                "cn.synoza.oos.ostor.tools.RouteTableTool", "route table tool"));
        map.put("monitorAlive", new ProgramDesc(
                "cn.synoza.oos.server.stress.MonitorAliveAlert", "start monitoralive"));
        map.put("pdiskMonitor", new ProgramDesc(
                "cn.synoza.oos.ostor.PDiskMonitor", "pdiskmonitor"));
        map.put("diskerStress", new ProgramDesc(
                "cn.synoza.oos.ostor.disk.DiskStress", "diskStandalone"));
        map.put("diskStatusTool", new ProgramDesc(
                "cn.synoza.oos.tools.DiskStatusTool", "disk status tool"));
        map.put("checkDelDisk", new ProgramDesc(
                "cn.synoza.oos.tools.CheckDelDisk", "find all pages in old del disk"));
        map.put("managementAPI", new ProgramDesc(
                "cn.synoza.oos.server.management.ManagementAPIServer",
                "start management api server"));
        map.put("addhostroomtable", new ProgramDesc(
                "cn.synoza.oos.tools.InitHostRoomTable", "add host-room to hbase"));
        map.put("clearObjectMetaTool", new ProgramDesc(
                "cn.synoza.oos.ostor.tools.ClearObjectsMetaTool",
                "add cols to route table"));
        map.put("objectAuditTool", new ProgramDesc(
                "cn.synoza.oos.tools.ObjectAuditTool", "Audit objects"));
        map.put("queryStorage", new ProgramDesc(
                "cn.synoza.oos.server.management.QueryStorageTool",
                "Query storage and put to oos"));
        map.put("console", new ProgramDesc(
                "cn.synoza.oos.server.console.Console", "Command line console"));
        map.put("exportOwnerAndAccountListTool", new ProgramDesc(
                "cn.synoza.oos.tools.ExportOwnerAndAccountListTool",
                "export Owner And AccountList tool"));
        map.put("trustedServer", new ProgramDesc(
                "cn.synoza.front.server.TrustedServer", "trusted server"));
        map.put("lifecycle", new ProgramDesc(
                "cn.synoza.oos.server.lifecycle.Lifecycle", "bucket lifecycle"));
        map.put("initDiskerModeTable", new ProgramDesc(
                "cn.synoza.oos.tools.InitDiskerModeTable", "initDiskerModeTable"));
        map.put("originServer", new ProgramDesc(
                "cn.synoza.front.server.OosOriginServer", "origin server"));
        map.put("bssOrderBillSender", new ProgramDesc(
                "cn.synoza.oos.bssAdapter.orderbill.sender.BSSOrderBillSender",
                "BSSOrderBillSender"));
        map.put("bssUserPackageSender", new ProgramDesc(
                "cn.synoza.oos.bssAdapter.userpackage.BSSUserPackageSender",
                "BSSUserPackageSender"));
        map.put("minutesUsageModifyTool", new ProgramDesc(
                "cn.synoza.oos.tools.MinutesUsageModifyTool", "MinutesUsageModifyTool"));
        map.put("repairUnusedAccountUsage", new ProgramDesc(
                "cn.synoza.oos.tools.RepairUnusedAccountUsage",
                "RepairUnusedAccountUsage"));
        map.put("picAPIServer", new ProgramDesc(
                "cn.synoza.oos.server.PicAPIServer",
                "start pool information collection api server"));
        map.put("globalConsole", new ProgramDesc(
                "cn.synoza.oos.server.console.GlobalConsole",
                "start the global console!"));
        map.put("globalResourceManager", new ProgramDesc(
                "cn.synoza.oos.ostor.rmp.GlobalResourceManager",
                "globalResourceManager"));
        map.put("resourceManager", new ProgramDesc(
                "cn.synoza.oos.ostor.rmp.ResourceManager", "resourceManager"));
        map.put("globalToolsConsole", new ProgramDesc(
                "cn.synoza.oos.platform.GlobalToolsConsole", "globalToolsConsole"));
        map.put("regionToolsConsole", new ProgramDesc(
                "cn.synoza.oos.platform.RegionToolsConsole", "regionToolsConsole"));
        map.put("snmpServer", new ProgramDesc("cn.synoza.oos.alarm.snmp.SnmpServer",
                "snmpServer"));
        map.put("reloadUploadMetaTool", new ProgramDesc(
                "cn.synoza.oos.tools.ReloadUploadMetaTool", "migrate upload table"));
        map.put("deleteOwnerInfoAndObject", new ProgramDesc(
                "cn.synoza.oos.tools.DeleteOwnerInfoAndObject", "DeleteOwnerInfoAndObject"));
        map.put("folderFixTool", new ProgramDesc(
                "cn.synoza.oos.tools.FolderFixTool", "FolderFixTool"));
    }

    /**
     * Expects args[1] to be a tool name or a fully qualified class name; main calls this only with
     * exactly two arguments. A registered name is tried first and wins over a class of the same
     * name; otherwise the argument is loaded as a class and must implement Program. In both cases
     * the tool is created only to print its usage text.
     */
    private static void help(String[] args) {
        String toolname = args[1];
        ProgramDesc pd = map.get(toolname);
        if (pd != null) {
            try {
                // A registered class that does not implement Program fails this cast with
                // ClassCastException and is reported as one that cannot be instanced.
                Program tool = (Program) Class.forName(pd.mainClass).newInstance();
                out.println(tool.usage());
            } catch (Exception e) {
                error(pd.mainClass + " cannot be instanced.");
            }
        } else {
            Class<?> clazz = null;
            try {
                clazz = Class.forName(toolname);
            } catch (ClassNotFoundException e) {
                // error exits the JVM, so the isAssignableFrom check below never runs with a null
                // clazz.
                error("Cannot find the class: " + toolname);
            }
            if (Program.class.isAssignableFrom(clazz)) {
                try {
                    Program tool = (Program) clazz.newInstance();
                    out.println(tool.usage());
                } catch (Exception e) {
                    error("Cannot instance the class: " + toolname);
                }
            } else {
                error("The class: " + toolname + " is not Program.");
            }
        }
    }

    /**
     * Splits args into the tool name and the rest: for ["count", "a", "b"] the tool is looked up
     * as "count" and receives ["a", "b"]; with a single argument it receives an empty array.
     * Exceptions thrown by the tool's exec are not caught here and propagate out of main.
     */
    private static void exec(String[] args) throws Exception {
        String toolname = args[0];
        String[] newArgs = new String[args.length - 1];
        System.arraycopy(args, 1, newArgs, 0, newArgs.length);

        Program tool = null;
        ProgramDesc pd = map.get(toolname);
        // Only registered tools get the GC pause monitor and the HostUtils.writePid call, both
        // made before tool.exec so they cover the tool's whole run; tools named by class skip
        // both.
        if (pd != null) {
            try {
                tool = (Program) Class.forName(pd.mainClass).newInstance();
            } catch (Exception e) {
                // The message and full stack trace are printed before error exits, which the
                // class-name path below does not do.
                System.out.println(e.getMessage());
                e.printStackTrace();
                error("The class: " + pd.mainClass + " cannot be instanced.");
            }
            // 统计GCtime
            startGCStat();
            // 保存进程PID
            HostUtils.writePid(toolname);
            // 执行exec
            tool.exec(newArgs);
        } else {
            // An unregistered name must be a fully qualified class implementing Program; it
            // receives the same trailing arguments as a registered tool.
            Class<?> clazz = null;
            try {
                clazz = Class.forName(toolname);
            } catch (ClassNotFoundException e) {
                error("Cannot find the class: " + toolname);
            }
            if (Program.class.isAssignableFrom(clazz)) {
                try {
                    tool = (Program) clazz.newInstance();
                } catch (Exception e) {
                    error("The class: " + clazz + " cannot be instanced.");
                }
                tool.exec(newArgs);
            } else {
                error("The class " + clazz + " is not Program.");
            }
        }
    }

    /**
     * Handles "run <class> [args...]" for any class with a public static main(String[]), whether
     * or not it implements Program. Arguments from index 2 onward are passed on: ["run", "a.B",
     * "x"] invokes a.B.main(["x"]).
     */
    private static void run(String[] args) {
        if (args.length < 2) {
            // error exits here, so args[1] below is present whenever this line is passed.
            error("Please specify the main class.");
        }
        try {
            Class<?> clazz = Class.forName(args[1]);
            Method m = clazz.getMethod("main", new Class[] { String[].class });
            String[] newArgs = new String[args.length - 2];
            System.arraycopy(args, 2, newArgs, 0, newArgs.length);
            // The null receiver needs main to be static; an instance main makes invoke throw, as
            // does any exception raised inside main, which arrives wrapped, is printed, and ends
            // in exit status 1.
            m.invoke(null, new Object[] { newArgs });
        } catch (Exception e) {
            e.printStackTrace(out);
            error("Cannot run the main method of class: " + args[1]);
        }
    }

    /**
     * The order of the tests matters. Both keywords are compared ignoring case, and "help" is
     * recognised only with one or two arguments, so "help a b" falls through to exec and is looked
     * up as a tool or class named "help". A tool registered under "run" could not be launched by
     * name, because that word is caught first.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 0) {
            usage();
        } else if (args.length == 1 && args[0].equalsIgnoreCase("help")) {
            usage();
        } else if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            help(args);
        } else if (args[0].equalsIgnoreCase("run")) {
            run(args);
        } else {
            exec(args);
        }
    }

    /**
     * Prints the message to standard output and ends the JVM with status 1; it never returns
     * normally, so statements after it in a caller's failure branch do not run.
     */
    private static void error(String msg) {
        out.println(msg);
        System.exit(1);
    }

    /**
     * Lists every registered name with its description, one per line: two spaces, the name, a tab,
     * a colon and the description. It then exits with status 0, so the no-argument and plain help
     * paths in main end here.
     */
    private static void usage() {
        out.println("It supports following programs:");

        for (Map.Entry<String, ProgramDesc> entry : map.entrySet()) {
            out.println(String.format("  %s\t: %s", entry.getKey(),
                    entry.getValue().desc));
        }

        System.exit(0);
    }

    /**
     * 统计GCTime 并且输出到日志
     */
    private static void startGCStat() {
        // The logger is resolved once, when the monitor starts, and captured by the thread.
        final Log log = LogFactory.getLog(ProgramStarter.class);
        // Estimates pause time by oversleeping: each loop sleeps 1000 ms, and any wall-clock time
        // beyond that is counted as pause time for that second.
        Thread thread = new Thread() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                long gcTotalTime = 0;
                while (true) {
                    // An interrupt is swallowed and the loop goes on, so the thread stops only
                    // when the JVM exits.
                    try {
                        long beforeSleep = System.currentTimeMillis();
                        Thread.sleep(1000);
                        // Example: beforeSleep 5000 and afterSleep 6025 give gcTime 25, which is
                        // logged; a 1004 ms gap gives 4, which is added to the total but not
                        // logged.
                        long afterSleep = System.currentTimeMillis();
                        // gcTime
                        long gcTime = afterSleep - beforeSleep - 1000;
                        // 启动到现在
                        long totalTime = afterSleep - startTime;
                        // 启动到现在gcTotalTime
                        gcTotalTime += gcTime;
                        // Only pauses of 10 ms or more are logged, but the running total includes
                        // every measured overshoot, so gcTotalTime can exceed the sum of the
                        // logged gcTime values.
                        if (gcTime >= 10) {
                            log.info("gcTime=" + gcTime + ", gcTotalTime="
                                    + gcTotalTime + ", totalTime=" + totalTime);
                        }
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }
        };
        // Daemon status lets the JVM exit once the tool's own non-daemon threads finish, instead
        // of being held open by this endless loop.
        thread.setDaemon(true);
        thread.start();
    }
}
