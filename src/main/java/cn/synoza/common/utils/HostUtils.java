package cn.synoza.common.utils;

import cn.synoza.common.Consts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Facts about this host and process.
 */
public class HostUtils {

    /**
     * Writes this process's id into OOS_HOME/&lt;tool&gt;.pid, replacing an earlier file.
     */
    public static void writePid(String tool) throws IOException {
        File pidFile = new File(Consts.SYSTEM_ENV_OOS_HOME, tool + ".pid");
        Files.write(pidFile.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(Consts.CS_UTF8));
    }
}
