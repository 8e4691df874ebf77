/*
 * Gathers load statistics for the step listener. After each successful chunk write, when reportFlg
 * is set, it adds the chunk size to the XdDataUtils count for path. It also stores randomly chosen
 * items from the chunk as samples for field checks.
 */
package com.draledor.adf.springxd.job.listener;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.springxd.job.util.XdDataUtils;

import java.util.List;

import org.springframework.batch.core.ItemWriteListener;

public class DataLoadWriteListener implements ItemWriteListener<JsonObject> {

    private int checkDataSize;

    private String path;

    private Object lock = new Object();

    // 为true时统计写入记录数并抽取校验数据
    private boolean reportFlg = false;

    @Override
    public void beforeWrite(List<? extends JsonObject> items) {
        return;
    }

    @Override
    public void afterWrite(List<? extends JsonObject> items) {
        if (isReportFlg()) {
            synchronized (lock) {
                if (items != null && items.size() > 0) {
                    XdDataUtils.addRecordCounts(path, items.size());
                    // Samples with replacement, so a 3-item chunk with checkDataSize 5 still adds
                    // 5 records, some of them repeated; 0 adds none.
                    for (int count = 0; count < checkDataSize; count++) {
                        XdDataUtils.addRecord(path, items.get((int) (Math.random() * items.size())));
                    }
                }
            }
        }
    }

    @Override
    public void onWriteError(Exception exception, List<? extends JsonObject> items) {
        return;
    }

    public int getCheckDataSize() {
        return checkDataSize;
    }

    public void setCheckDataSize(int checkDataSize) {
        this.checkDataSize = checkDataSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isReportFlg() {
        return reportFlg;
    }

    public void setReportFlg(boolean reportFlg) {
        this.reportFlg = reportFlg;
    }

}
