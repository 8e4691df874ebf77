/*
 * Keeps view metadata in the shared META region from ViewRegionHelper, using several kinds of key.
 * A view path maps to a map of related region paths and whether each is a main region. View path
 * plus "_main" holds the set of main regions. A region path holds the set of views that use it.
 * Region path plus "_trigger_fields" holds field names, and view path plus main region path plus
 * "_drl" holds a DRL file path. Every writer reads the current value, changes it locally and puts
 * the whole value back. addMeta also makes sure the view's mapping region exists; view logic
 * definitions and joins are kept in their own regions.
 */
package com.draledor.adf.grid.view;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewJoin;
import com.draledor.adf.grid.view.domain.ViewLogicValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.drools.core.util.StringUtils;

/**
 * 记录view的Meta数据
 */
public class ViewMetaHelper {
    
    public static final String MAIN = "_main";
    public static final String DRL = "_drl";
    
    public static final String TRIGGER_FIELDS = "_trigger_fields";
    /**
     * 
     * @param viewFullPath
     * @param mainRegionFullPath
     * @param is_main
     * @param drlFilePath
     * @throws Exception
     */
    public static void addMainViewMetaWithDrlFilePath(String viewFullPath, String mainRegionFullPath, boolean is_main, String drlFilePath) throws Exception {
        // Registers the region as a main region of the view, then records the DRL file for the
        // pair; if addMeta throws, no DRL mapping is written.
        addMeta(viewFullPath, mainRegionFullPath, true);
        addDrlMapping(viewFullPath, mainRegionFullPath, drlFilePath);
    }

    /**
     * add non-main view
     * 
     * @param viewFullPath
     * @param regionFullPath
     * @throws Exception
     */
    public static void addOtherViewMeta(String viewFullPath, String regionFullPath) throws Exception {
        addMeta(viewFullPath, regionFullPath, false);
    }

    /**
     * 添加关联的Region
     * 
     * @param viewFullPath
     * @param regionFullPath
     * @param is_main
     */
    public static synchronized void addMeta(String viewFullPath, String regionFullPath, boolean is_main) throws Exception {
        try {
            Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
            if (viewMetaRegion == null){
                throw new Exception("can't create Region _view_meta.");
            }
            // Values are read, changed locally, then put back whole. Callers in this process are
            // serialized by the class lock; there is no distributed lock or transaction around the
            // read and the put.
            Map<String, Boolean> rlist = (HashMap<String, Boolean>) viewMetaRegion.get(viewFullPath);
            if (rlist == null) {
                rlist = new HashMap<>();
            }
            // Re-adding a region overwrites its flag; a later false does not take the region out
            // of the "_main" set kept below.
            rlist.put(regionFullPath, is_main);
            viewMetaRegion.put(viewFullPath, rlist);
            LogUtil.getCoreLog().info("add meta,key:{} value:{}", viewFullPath, rlist.toString());

            if (is_main) {
                // For view "/v1" the key is "/v1_main".
                String mainKey = viewFullPath + MAIN;
                Set<String> main = (Set<String>) viewMetaRegion.get(mainKey);
                if (main == null) {
                    main = new HashSet<String>();
                }
                main.add(regionFullPath);
                viewMetaRegion.put(mainKey, main);
                LogUtil.getCoreLog().info("add meta,key:{} value:{}", mainKey, main.toString());
            }

            // Reverse index keyed by the bare region path, e.g. "/orders" -> {"/v1"}, read by
            // getViewPathList when a data region is created.
            Set<String> vlist = (HashSet<String>) viewMetaRegion.get(regionFullPath);
            if (vlist == null) {
                vlist = new HashSet();
            }
            vlist.add(viewFullPath);
            viewMetaRegion.put(regionFullPath, vlist);
            LogUtil.getCoreLog().info("add meta,key:{} value:{}", regionFullPath, vlist.toString());
            
            //add to Views
            addViewName(viewFullPath);
            // Create view mapping
            Region viewMappingRegion = ViewRegionHelper.getViewMappingRegion(viewFullPath, regionFullPath);
            if (viewMappingRegion == null) {
                throw new Exception("can't create Mapping Region for view :" + viewFullPath + " and region:" + regionFullPath);
            }
            LogUtil.getCoreLog().info("check mapping region:{} is ok!", viewMappingRegion.getFullPath());
        } catch (Exception e) {
            // Puts already made above are not undone, so a failure after the first put leaves
            // partial metadata in the region.
            LogUtil.getCoreLog().error("add meta error:{}", e);
            throw e;
        }

    }

    /**
     * 为view添加DRL文件映射
     *
     * @param viewFullPath
     * @param mainRegionFullPath
     * @param drlFilePath
     */
    public static void addDrlMapping(String viewFullPath, String mainRegionFullPath, String drlFilePath) {
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        // Example: view "/v1" with main region "/orders" gives key "/v1/orders_drl"; an existing
        // path under that key is replaced.
        String mainKey = makeDrlKey(viewFullPath, mainRegionFullPath);
        viewMetaRegion.put(mainKey, drlFilePath);
        LogUtil.getCoreLog().info("addDrlMapping ");
    }

    private static String makeDrlKey(String viewFullPath, String mainRegionFullPath) {
        // The two paths are joined with no separator between them, followed by the "_drl" suffix.
        StringBuilder sb = new StringBuilder();
        sb.append(viewFullPath);
        sb.append(mainRegionFullPath);
        sb.append(DRL);
        return sb.toString();
    }

    /**
     * Appends the view to the global name set; the HashSet absorbs duplicates, and within addMeta
     * this runs under the class lock.
     */
    public static final void addViewName(String viewName) {
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        HashSet<String> viewFullPathList = (HashSet<String>) viewMetaRegion.get(ViewRegionHelper.VIEW_FULL_PATH_LIST);
        if (viewFullPathList == null) {
            viewFullPathList = new HashSet<>();
        }
        viewFullPathList.add(viewName);
        viewMetaRegion.put(ViewRegionHelper.VIEW_FULL_PATH_LIST, viewFullPathList);
        LogUtil.getCoreLog().info("add meta,key:{} value:{}", ViewRegionHelper.VIEW_FULL_PATH_LIST, viewFullPathList.toString());
    }

    /**
     * 添加view设置的交给规则处理之前的Region事件触发重算逻辑的字段列表
     *
     * @param regionFullPath
     * @param fields
     * @return
     */
    public static final boolean addTriggerFields(String regionFullPath, String[] fields) {
        // Rejects an empty path or a null array; an empty array passes and stores an empty set.
        if (StringUtils.isEmpty(regionFullPath) || fields == null) {
            throw new ADFException("addTriggerFields fail,fields is:" + fields + " and regionFullPath is" + regionFullPath);
        }
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        if (viewMetaRegion == null) {
            throw new ADFException("can't create Region _view_meta.");
        }
        // For "/orders" the key is "/orders_trigger_fields"; new fields are merged into any set
        // already stored.
        String triggerKey = regionFullPath + TRIGGER_FIELDS;
        Set<String> trigger = (Set<String>) viewMetaRegion.get(triggerKey);
        if (trigger == null) {
            trigger = new HashSet<String>();
        }
        for (String field : fields) {
            trigger.add(field);
        }
        viewMetaRegion.put(triggerKey, trigger);
        LogUtil.getCoreLog().info("add trigger Fields by key:{},after add:{}", triggerKey, trigger.toString());
        return true;
    }

    /**
     * 移除view设置的交给规则处理之前的Region事件触发重算逻辑的字段列表
     *
     * @param regionFullPath
     * @param fields
     * @return
     */
    public static final boolean removeTriggerFields(String regionFullPath, String[] fields) {
        if (StringUtils.isEmpty(regionFullPath) || fields == null) {
            throw new ADFException("addTriggerFields fail,fields is:" + fields + " and regionFullPath is" + regionFullPath);
        }
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        String triggerKey = regionFullPath + TRIGGER_FIELDS;
        HashSet<String> olds = (HashSet<String>) viewMetaRegion.get(triggerKey);
        // Returns false when nothing is stored or the stored set is already empty; otherwise the
        // result is true even if none of the fields were present.
        if (olds == null || olds.size() == 0) {
            LogUtil.getCoreLog().info("no trigger Fields by key:{}", triggerKey);
            return false;
        }
        for (String field : fields) {
            if (olds.contains(field)) {
                olds.remove(field);
            }
        }
        // The set is written back even when it has become empty, so a later removal on that key
        // then returns false.
        viewMetaRegion.put(triggerKey, olds);
        LogUtil.getCoreLog().info("remove trigger Fields by key:{},after remove:{}", triggerKey, olds.toString());
        return true;
    }

    public static boolean removeAllTriggerFields(String regionFullPath) {
        if (StringUtils.isEmpty(regionFullPath)) {
            throw new ADFException("remove all TriggerFields regionFullPath is" + regionFullPath);
        }
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        String triggerKey = regionFullPath + TRIGGER_FIELDS;
        // Drops the whole key, so the value read back for the log line is null.
        viewMetaRegion.remove(triggerKey);
        LogUtil.getCoreLog().info("remove all trigger Fields by key:{},after remove:{}", triggerKey, viewMetaRegion.get(triggerKey));
        return true;
    }

    public static final boolean isMain(String viewFullPath, String regionFullPath) {
        Region metaRegion = ViewRegionHelper.getViewMetaRegion();
        HashMap<String, Boolean> map = (HashMap<String, Boolean>) metaRegion.get(viewFullPath);
        // A view with no entry and a region not listed for the view both lead to the error branch.
        Boolean b = map == null ? null : map.get(regionFullPath);
        if (b == null) {
            LogUtil.getAppLog().error("there is no meta data for viewFullPath:{},regionFullPath:{}", viewFullPath, regionFullPath);
            // False here means "unknown"; a pair registered as non-main also yields false, but
            // without the error log.
            return false;
        }
        return b;
    }

    public static final String getDrlFilepath(String viewFullPath, String mainRegionFullPath) {
        Region metaRegion = ViewRegionHelper.getViewMetaRegion();
        String mappingKey = makeDrlKey(viewFullPath, mainRegionFullPath);
        // Null when addDrlMapping was never called for this exact view/region pair.
        return (String) metaRegion.get(mappingKey);
    }

    /**
     * 获取Region关联的view列表
     *
     * @param regionPath
     * @return
     */
    public static final Set<String> getViewPathList(String regionPath) {
        Region metaRegion = ViewRegionHelper.getViewMetaRegion();
        Object obj = metaRegion.get(regionPath);
        // Returns null when the key is absent or holds a non-Set value, e.g. when given a view
        // path, whose value is a Map.
        if (!(obj instanceof Set)) {
            return null;
        }
        Set<String> vlist = (Set<String>) obj;
        return vlist;
    }

    /**
     * 获取view关联的Region列表
     *
     * @param viewFullPath
     * @return
     */
    public static final Map<String, Boolean> getRegionPathList(String viewFullPath) {
        Region metaRegion = ViewRegionHelper.getViewMetaRegion();
        Map<String, Boolean> rlist = (HashMap<String, Boolean>) metaRegion.get(viewFullPath);
        // Reached with a value only after the cast above succeeds, so in practice this returns
        // null for a view with no entry.
        if (!(rlist instanceof Map)) {
            return null;
        }
        return rlist;
    }

    //获取view的主事件Region列表
    public static final Set<String> getMainRegion(String viewFullPath) {
        String mainKey = viewFullPath + MAIN;
        // Null when no main region was ever registered for the view.
        return (Set<String>) ViewRegionHelper.getViewMetaRegion().get(mainKey);
    }

    public static final HashSet<String> getViewNames() {
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        HashSet<String> viewNameList = (HashSet<String>) viewMetaRegion.get(ViewRegionHelper.VIEW_FULL_PATH_LIST);
        // Null until the first view is registered through addViewName.
        return viewNameList;
    }

    /**
     * 获取视图逻辑定义内容
     *
     * @param id 规则的唯一ID
     * @return
     */
    public static final ViewLogicValue getViewLogic(String id) {
        Region<String, ViewLogicValue> r = ViewRegionHelper.getViewLogicRegion();
        // View logic lives in a separate VIEW_LOGIC region keyed by rule ID; the result is null
        // when the ID is unknown or that region is absent.
        return r.get(id);
    }

    /**
     * 设置视图DRL逻辑定义内容，使用drl定义时的简便方法,ID和name都为相同的fileName
     *
     * @param fileName drl文件名称
     * @param fileContent drl文件内容
     * @return
     */
    public static final ViewLogicValue setDrlViewLogic(String fileName, String fileContent) {
        // Uses type "drl", and the file name as both ID and name.
        return setViewLogic(fileName, "drl", fileName, fileContent);
    }

    /**
     * 设置视图逻辑定义内容,更新取代原有值
     *
     * @param id 规则的唯一ID
     * @param vlv 视图逻辑定义内容
     * @return
     */
    public static final ViewLogicValue setViewLogicValue(String id, ViewLogicValue vlv) {
        // A null value writes nothing; the null result cannot be told apart from a first insert,
        // which also returns null.
        if (vlv == null) {
            return null;
        }
        Region<String, ViewLogicValue> r = ViewRegionHelper.getViewLogicRegion();
        // Returns the value previously stored under the ID, or null.
        return r.put(id, vlv);
    }

    /**
     * 设置视图逻辑定义内容,更新取代原有值
     *
     * @param id 规则的唯一ID
     * @param type 规则类型
     * @param name 规则名称
     * @param logicContent 视图逻辑定义内容
     * @return
     */
    public static final ViewLogicValue setViewLogic(String id, String type, String name, String logicContent) {
        ViewLogicValue vlv = new ViewLogicValue();
        vlv.setId(id);
        vlv.setTyp(type);
        vlv.setName(name);
        vlv.setContent(logicContent);
        // The update time is taken at the moment of the call and is stored with the value.
        vlv.setUpdtime(System.currentTimeMillis());
        return setViewLogicValue(id, vlv);
    }

    public static final ViewLogicValue removeViewLogic(String id) {
        Region<String, ViewLogicValue> r = ViewRegionHelper.getViewLogicRegion();
        return r.remove(id);
    }

    /**
     * type,namefilter同时为null表示全部 否则按条件过滤
     *
     * @param type
     * @param namefilter
     * @param withLogicContent
     * @return
     */
    public static final List<ViewLogicValue> listViewLogic(String type, String namefilter, boolean withLogicContent) {
        List<ViewLogicValue> ret = new ArrayList<>();
        Region<String, ViewLogicValue> r = ViewRegionHelper.getViewLogicRegion();
        Collection<ViewLogicValue> vs = r.values();
        // With both filters null every stored value is returned unfiltered.
        if (type == null && namefilter == null) {
            ret.addAll(vs);
            return ret;
        }
        for (ViewLogicValue v : vs) {
            // The type must match exactly, and entries whose type is null are dropped.
            if (type != null && !type.equals(v.getTyp())) {
                continue;
            }
            // The name filter is a substring test, so "ord" keeps "orders.drl"; entries with a
            // null name are kept whatever the filter.
            if (namefilter != null && v.getName() != null && v.getName().indexOf(namefilter) < 0) {
                continue;
            }
            ret.add(v);
        }
        return ret;
    }

    public static final HashSet<String> getTriggerFields(String regionFullPath) {
        Region viewMetaRegion = ViewRegionHelper.getViewMetaRegion();
        // Null when no trigger fields were ever added for the region, or after
        // removeAllTriggerFields.
        HashSet<String> fields = (HashSet<String>) viewMetaRegion.get(regionFullPath + ViewMetaHelper.TRIGGER_FIELDS);
        return fields;
    }
    
    public static final void addJoins(String viewFullPath, List<ViewJoin> joins){
        Region r = ViewRegionHelper.getViewJoinsRegion();
        // Replaces any join list already stored for the view; nothing is merged.
        r.put(viewFullPath, joins);
    }
    
    public static final List<ViewJoin> getJoins(String viewFullPath){
        Region r = ViewRegionHelper.getViewJoinsRegion();
        Object o = r.get(viewFullPath);
        // Null when no joins were stored for the view.
        return o==null?null:(List<ViewJoin>)o;
    }
}
