/*
 * Exposes view-grid data operations as a remote service registered under srvID with the security
 * check switched off. Every method hands its arguments directly to the matching static
 * ViewRuleExecHelper method. Queries, count, key removal, bulk put and updateViewColsByMainData
 * are declared ON_SERVER, while processDataUpdateForSub and reCreateByMain are declared
 * ON_SERVERS. The three update operations also log their inputs and data size, start LogUtil's
 * timer, and log the elapsed cost after the helper returns.
 */
package com.draledor.adf.grid.view3.exec;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewMeta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RemoteService(value = ViewExecRmtImpl.srvID, securityCheckFlag = false)
public class ViewExecRmtImpl
{
    /**
     * The same constant is used by IViewExecRmt's annotation, so the interface and this
     * implementation share one service id.
     */
    public final static String srvID =  "com.draledor.adf.view.execute.ViewExecRmt";

    /**
     * 查询条件cond数据
     * @param gridPath
     * @param cond
     * @return
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<Map.Entry<String, String>> queryForEntries(@Path String gridPath,String cond) {
        // Returns the helper's key and value entries unchanged; the syntax of cond is defined by
        // the helper.
        return ViewRuleExecHelper.queryLocalOrRemoteData(gridPath, cond);
    }

    /**
     * 查询条件cond数据
     * @param gridPath
     * @param cond
     * @return
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public long queryDataCount(@Path String gridPath,String cond) {
        // Returns the helper's count for the same gridPath and cond pair that queryForEntries
        // accepts.
        return ViewRuleExecHelper.queryLocalOrRemoteDataCount(gridPath, cond);
    }

    /**
     * 根据键集合删除数据
     *
     * @param gridPath
     * @param keys
     * @return
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public int removeByKeys(@Path String gridPath, Collection<String> keys) {
        // Returns whatever int the helper reports for the removal.
        return ViewRuleExecHelper.removeByKeys(gridPath, keys);
    }

    @SuppressWarnings("rawtypes")
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public void putData(@Path String gridPath, Map data) {
        // The raw map is passed through as it is; ViewExcutionCallBack calls the same helper
        // method directly with JSON string values.
        ViewRuleExecHelper.putData(gridPath, data);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    @SuppressWarnings("rawtypes")
    public void updateViewColsByMainData(@Path String viewPath, String unionCode, List lstMainData){
          // A null list is logged as size 0. The size is boxed because the logger takes objects
          // for its placeholders.
          LogUtil.getCoreLog().info("start. viewPath={}, unionCode={}, data size={}"
              ,viewPath,unionCode,Integer.valueOf(lstMainData == null ? 0 : lstMainData.size()));
          // The timer is started before the helper call and read after it. If the helper throws,
          // the "finish" line with the cost is not logged.
          LogUtil.startTimer();
          ViewRuleExecHelper.updateViewColsByMainData(viewPath, unionCode, lstMainData);
          LogUtil.getCoreLog().info("finish. cost={}",Long.valueOf(LogUtil.cost()));
    }

    /**
     * 在相关子表数据变化后，根据子表数据变化（主表的数据）提供的unioncode，
     * 更新相关视图表和子表的数据。
     *
     * @param viewPath 视图路径
     * @param unionCode 主表索引路径的keyvalue值
     * @param rawPath 相应子表的路径
     * @param filterList 变化的数据
     */
    @SuppressWarnings("rawtypes")
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void processDataUpdateForSub(String viewPath, String unionCode, String rawPath, List filterList) {
        // Called with the changed child-table rows, the view path, the union code and the child
        // raw path, which the helper uses to update the affected view and child data.
        LogUtil.getCoreLog().info("start. viewPath={}, unionCode={}, rawPath={}, data size={}"
                ,viewPath,unionCode,rawPath,Integer.valueOf(filterList == null ? 0 : filterList.size()));
        LogUtil.startTimer();
        // The helper call runs between the timer start and the cost log, just as in
        // updateViewColsByMainData.
        ViewRuleExecHelper.processDataUpdateForSub(viewPath, unionCode, rawPath, filterList);
        LogUtil.getCoreLog().info("finish. cost={}",Long.valueOf(LogUtil.cost()));
    }

    /**
     * 传入主表路径，取全部数据，再算全部的视图数据，并更新视图表中主表的数据。
     *
     * @param mainPath
     * @param viewMeta
     * @param mainkeys
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void reCreateByMain(@Path String mainPath, ViewMeta viewMeta, Set<String> mainkeys) {
        // mainkeys is logged only by its size, with null shown as 0, while viewMeta is logged
        // through its own toString.
        LogUtil.getCoreLog().info("start. mainPath={}, viewMeta={}, data size={}"
                ,mainPath,viewMeta,Integer.valueOf(mainkeys == null ? 0 : mainkeys.size()));
        LogUtil.startTimer();
        // Recomputes the view from the main table's data for the given keys, as the helper
        // implements it.
        ViewRuleExecHelper.reCreateByMain(mainPath, viewMeta, mainkeys);
        LogUtil.getCoreLog().info("finish. cost={}",Long.valueOf(LogUtil.cost()));
    }
}
