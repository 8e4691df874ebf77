/*
 * Carries the inputs of one view execution, namely the view, main and raw paths, union code, mode,
 * view metadata and changed rows, together with the work areas that rules read and write. The main
 * work area wa is linked back to this object in the constructor. Its "main" and "view" lists are
 * what the callback persists. Named temporary work areas are derived from wa through
 * ViewRuleExecHelper and kept in allTmpWas. They can be fetched, merged, written back into wa with
 * storeBack, and dropped with clearWorkArea. A name that was never created resolves to a new empty
 * work area rather than null.
 */
package com.draledor.adf.grid.view3.exec;

import com.draledor.adf.grid.view.domain.ViewExecutionData;
import com.draledor.adf.grid.view.domain.ViewMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewExecParams {
    private String viewPath;

    private String mainPath;

    private String unionCode;

    private String sourceSystem;
    /**
     * 执行模式
     **/
    
    private String mode;
    private String step;

    private String rawPath;
    private ViewMeta viewMeta;
    /**
     * ViewExcutionCallBack reads this flag to decide whether the "view" rows are written after a
     * rule fires.
     */
    private boolean skipCallback = false;

    /**
     * ViewExecutionContext.buildVep passes its own list object here, so later changes to that list
     * show up in this one.
     */
    private List<ViewExecutionData> data;

    /**
     * 用于存储 规则中工作区数据，
     * 其中加入一个vep成员变量，
     * 用于获取到参数信息
     */
    private ViewExecWorkArea wa = new ViewExecWorkArea();

    // 缓存临时工作区，用于临时数据的读写
    private Map<String, ViewExecWorkArea> allTmpWas = new HashMap<>();

    /**
     * Links the main work area back to this object, so rule code that holds only the work area can
     * still reach the parameters through getVep.
     */
    public ViewExecParams() {
        wa.setVep(this);
    }

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getUnionCode() {
        return unionCode;
    }

    public void setUnionCode(String unionCode) {
        this.unionCode = unionCode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public List<ViewExecutionData> getData() {
        return data;
    }

    public void setData(List<ViewExecutionData> data) {
        this.data = data;
    }

    public String getRawPath() {
        return rawPath;
    }

    public void setRawPath(String rawPath) {
        this.rawPath = rawPath;
    }

    public ViewMeta getViewMeta() {
        return viewMeta;
    }

    public void setViewMeta(ViewMeta viewMeta) {
        this.viewMeta = viewMeta;
    }

    @Override
    public String toString() {
        return "ViewExecParams [viewPath=" + viewPath + ", unionCode=" + unionCode + ", mode=" + mode + ", step=" + step
                + ", rawPath=" + rawPath + ", viewMeta=" + viewMeta + ", data size="
                + ((data == null) ? "null" : data.size()) + "]";
    }
    public ViewExecWorkArea getWa() {
        return wa;
    }

    /**
     * The replacement's back-reference is not set here; callers that rely on getVep of the new
     * area must call setVep themselves.
     */
    public void setWa(ViewExecWorkArea wa) {
        this.wa = wa;
    }

    /**
     * Returns null when wa has no "main" entry, and throws ClassCastException if that entry is not
     * a List.
     */
    public List getWaMain() {

        return (List) wa.get("main");
    }

    /**
     * This is the list ViewExcutionCallBack writes to the view grid after a rule fires.
     */
    public List getWaView() {

        return (List) wa.get("view");
    }





    /**
     * Builds the temporary area from the main work area through the helper, links it to this
     * object and registers it under the name. Any area already held under that name is replaced.
     */
    public ViewExecWorkArea newWorkArea(String name) {
        ViewExecWorkArea workArea = ViewRuleExecHelper.drl_prepareTempWa(wa);
        workArea.setVep(this);
        allTmpWas.put(name, workArea);
        return workArea;
    }

    /**
     * Same as the single-argument form, except the filter string is passed on to the helper to
     * decide what is taken from wa.
     */
    public ViewExecWorkArea newWorkArea(String name, String filter) {
        ViewExecWorkArea workArea = ViewRuleExecHelper.drl_prepareTempWa(wa, filter);
        workArea.setVep(this);
        allTmpWas.put(name, workArea);
        return workArea;
    }

    public ViewExecWorkArea getWorkArea(String name) {
        ViewExecWorkArea ret = allTmpWas.get(name);
        // An unknown name is registered with empty "main" and "view" lists. Later calls with that
        // name then return the same instance, and mergeWorkArea or storeBack can work on names
        // that were never created.
        if (ret == null) {
            ViewExecWorkArea emptyWa=new ViewExecWorkArea();
            emptyWa.setVep(this);
            emptyWa.put("main", new ArrayList());
            emptyWa.put("view", new ArrayList());
            allTmpWas.put(name, emptyWa);
        }
        return allTmpWas.get(name);
    }


    /**
     * Appends the second area's "main" and "view" rows onto the first area's lists in place and
     * returns the first area, leaving the second unchanged. Either name is created empty if
     * missing, so merging an unknown name adds nothing.
     */
    public ViewExecWorkArea mergeWorkArea(String waName1, String waName2) {

        ViewExecWorkArea wa1 = getWorkArea(waName1);
        ViewExecWorkArea wa2 = getWorkArea(waName2);
        List main1 = (List) wa1.get("main");
        List view1 = (List) wa1.get("view");
        List main2 = (List) wa2.get("main");
        List view2 = (List) wa2.get("view");
        main1.addAll(main2);
        view1.addAll(view2);
        return wa1;
    }

    /**
     * Resolves each name, creating empty areas where needed, and hands them with the field name
     * and the main work area to ViewRuleExecHelper.drl_storeBack. A null varargs array returns
     * without doing anything.
     */
    public void storeBack(String fldname, String... waNameN) {
        if (waNameN == null)
            return;
        int cnt = waNameN.length;
        Map[] was = new HashMap[cnt];
        for (int i = 0; i < cnt; i++)
            was[i] = getWorkArea(waNameN[i]);

        ViewRuleExecHelper.drl_storeBack(this.wa, fldname, was);
    }
    /**
     * Removes only the registry entries, skipping null names and ignoring unknown ones. A later
     * getWorkArea on a removed name yields a new empty area.
     */
    public void clearWorkArea(String... waNameN) {
        if (waNameN == null)
            return;
        int cnt = waNameN.length;
        for (int i = 0; i < cnt; i++) {
            if (waNameN[i] != null)
                allTmpWas.remove(waNameN[i]);
        }
    }
    public boolean isSkipCallback() {
        return skipCallback;
    }

    public void setSkipCallback(boolean skipCallback) {
        this.skipCallback = skipCallback;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getMainPath() {
        return mainPath;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }

}
