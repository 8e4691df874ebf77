/*
 * Keeps a process-wide registry of streaming result senders, keyed by region path plus column
 * list. A sender is added under a derived key and can be closed by that key. removeSender drops a
 * sender only once it is closed, so a caller must close it first for removal to succeed. Every
 * method returns a boolean or logs its outcome rather than throwing when a key is missing.
 */
package com.draledor.adf.connector.adf.function;

import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SenderController {
    /**
     * Static and concurrent, so every thread in the process shares these entries.
     */
    private static Map<String, AdfDataStreamingResultSender> senderContext = new ConcurrentHashMap<>();

    public static Set<String> getAllSenderKey() {
        // Returns the map's live key view, which reflects later adds and removals.
        return senderContext.keySet();
    }

    public static void addSender(String path, String[] columns, AdfDataStreamingResultSender sender) {
        String key = genSenderKey(path, columns);
        senderContext.put(key, sender);
        LogUtil.getCoreLog().info("add Sender to Context,key:{},value:{}", key, sender.toString());
    }

    private static String genSenderKey(String path, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append("@@");
        if (columns != null) {
            for (String s : columns) {
                sb.append(s).append(",");
            }
        }
        return sb.toString();
    }
    /**
     * Returns true only when it closed a sender that was still open; a missing, null or already
     * closed sender is only logged.
     */
    public static boolean closeSender(String key){
        if (senderContext.containsKey(key)) {
            AdfDataStreamingResultSender sender = senderContext.get(key);
            if (sender != null && !sender.isClosed()) {
                sender.close();
                LogUtil.getCoreLog().info("sender closed:{}", key);
                return true;
            } else {
                LogUtil.getCoreLog().info("sender is null,or sender is closed");
            }
        } else {
            LogUtil.getCoreLog().info("can't find sender by key:{}", key);
        }
        return false;
    }

    public static boolean removeSender(String path, String[] columns) {
        String key = genSenderKey(path, columns);
        return removeSender(key);
    }

    /**
     * A sender that is still open is kept, and the method returns false.
     */
    public static boolean removeSender(String key) {
        LogUtil.getCoreLog().info("removeSender context by key:{}", key);
        if (senderContext.containsKey(key)) {
            AdfDataStreamingResultSender sender = senderContext.get(key);
            if (sender == null || sender.isClosed()) {
                senderContext.remove(key);
                LogUtil.getCoreLog().info("sender removed:{}", key);
                return true;
            } else {
                LogUtil.getCoreLog().info("sender is not closed, remove fail.");
            }
        } else {
            LogUtil.getCoreLog().info("remove failedcan't find sender by key:{}", key);
        }
        return false;
    }
}
