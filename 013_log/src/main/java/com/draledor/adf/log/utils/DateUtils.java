/*
 * Supplies the current wall-clock time in milliseconds since the Unix epoch.
 */
package com.draledor.adf.log.utils;

public class DateUtils {

    /**
     * 获取当前时间（毫秒）
     */
    public static long getNowDate() {
        return System.currentTimeMillis();
    }
}
