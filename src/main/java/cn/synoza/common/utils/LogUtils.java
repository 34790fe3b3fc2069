/*
 * Hands access-log lines to a BlockingExecutor sized from OOSConfig, so a caller of log only
 * submits a task and a pool thread writes the line at info level.
 */
package cn.synoza.common.utils;

import cn.synoza.common.conf.OOSConfig;

import common.util.BlockingExecutor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * error、warning、info、debug这些日志, 可以使用log4j, 如果是写访问日志, 则使用该类
 * <p>
 * 该类会起一个线程处理日志
 * 
 */
public class LogUtils {

    private static final Log log = LogFactory.getLog(LogUtils.class);

    private static BlockingExecutor logExecutor = new BlockingExecutor(OOSConfig.getSmallCoreThreadsNum(), OOSConfig
            .getSmallMaxThreadsNum(), OOSConfig.getSmallQueueSize(), OOSConfig.getSmallAliveTime(), "logThread");

    public static void log(final String content) {
        logExecutor.submit(new Runnable() {

            @Override
            public void run() {
                log.info(content);
            }

        });
    }

    /**
     * trick, 读启动文件
     *
     */
    public static void startSuccess() {
        // Logs the first line of the configured file; a missing or unreadable file logs nothing,
        // and an empty one logs "start success null".
        try (BufferedReader reader = new BufferedReader(new FileReader(OOSConfig.getStartSuccessFile()))) {
            log.info("start success " + reader.readLine());
        } catch (IOException ignored) {
        }
    }

}
