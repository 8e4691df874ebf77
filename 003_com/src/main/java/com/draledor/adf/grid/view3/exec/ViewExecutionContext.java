/*
 * Collects, per thread, the inputs of one view execution before the rule engine runs: view
 * metadata, raw path, changed rows, mode and skip flag. currentContext creates the thread's
 * instance lazily, and callers fill it in. isValid reports whether the essential inputs are
 * present, and ViewExecutionEngine.excute calls buildVep to copy them into a new ViewExecParams.
 * clear resets the instance in place, and clearContext discards it for the calling thread.
 */
package com.draledor.adf.grid.view3.exec;

import com.draledor.adf.grid.view.domain.ViewExecutionData;
import com.draledor.adf.grid.view.domain.ViewMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ViewExecutionContext {
    /**
     * Each thread sees its own context, so concurrent executions do not share inputs. A pooled
     * thread keeps its instance until clear or clearContext is called.
     */
    private static final ThreadLocal<ViewExecutionContext> CACHE = new ThreadLocal<>();

    public static ViewExecutionContext currentContext() {
        if (CACHE.get() == null) {
            CACHE.set(new ViewExecutionContext());
        }
        return CACHE.get();
    }

    /**
     * ThreadLocal.set affects only the calling thread, so this drops just that thread's context.
     * The next currentContext call on that thread creates a fresh one.
     */
    public static synchronized void clearContext() {
        CACHE.set(null);
    }

    private String rawPath;
    private List<ViewExecutionData> dataList = new ArrayList<>();
    private ViewMeta viewMeta;
    private String mode;
    private ViewExecParams vep;

    private boolean skipCallback = false;

    public ViewMeta getViewMeta() {
        return viewMeta;
    }

    public void setViewMeta(ViewMeta viewMeta) {
        this.viewMeta = viewMeta;
    }

    public String getRawPath() {
        return rawPath;
    }

    public void setRawPath(String rawPath) {
        this.rawPath = rawPath;
    }

    public List<ViewExecutionData> getDataList() {
        return dataList;
    }

    public void addData(Object key, Object value) {
        dataList.add(new ViewExecutionData(key, value));
    }

    public void addData(Object key, Object value, Object oldValue) {
        dataList.add(new ViewExecutionData(key, value, oldValue));
    }

    /**
     * The data list is emptied in place rather than replaced. Because buildVep hands this same
     * list to the params, clearing also empties the data of a previously built ViewExecParams.
     */
    public void clear() {
        this.viewMeta = null;
        this.rawPath = null;
        dataList.clear();
        this.vep = null;
        this.mode = null;
        this.skipCallback = false;
    }

    /**
     * Mode and the skip flag are not checked. For example, a context with metadata and raw path
     * but no addData calls is invalid.
     */
    public boolean isValid() {
        if (viewMeta == null) {
            return false;
        }
        if (StringUtils.isEmpty(rawPath)) {
            return false;
        }
        if (dataList == null || dataList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 构建ViewExecParam
     * 
     * @return
     */
    public ViewExecParams buildVep() {
        // viewMeta must be set, otherwise the next line throws NullPointerException. Each call
        // creates new params with a new work area and replaces the remembered vep.
        ViewExecParams vep = new ViewExecParams();
        vep.setViewPath(viewMeta.getViewPath());
        vep.setMainPath(viewMeta.getMainPath());
        vep.setUnionCode(viewMeta.getUnionCode());
        vep.setSourceSystem(viewMeta.getSourceSystem());
        vep.setMode(mode);
        vep.setViewMeta(viewMeta);
        vep.setRawPath(rawPath);
        vep.setData(dataList);
        vep.setSkipCallback(skipCallback);
        this.vep = vep;
        return vep;
    }

    public ViewExecParams getVep() {
        return vep;
    }

    /**
     * Setting null makes isValid return false and makes addData throw.
     */
    public void setDataList(List<ViewExecutionData> dataList) {
        this.dataList = dataList;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isSkipCallback() {
        return skipCallback;
    }

    public void setSkipCallback(boolean skipCallback) {
        this.skipCallback = skipCallback;
    }

}
