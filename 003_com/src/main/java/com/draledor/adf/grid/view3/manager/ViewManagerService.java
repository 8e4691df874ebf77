/*
 * Keeps view definitions in grid regions (base info, columns, union groups, column mappings and
 * rules) and drives how views run on each server. Reads go through IViewServerOp and writes or
 * removals through IAdfServerOperations. deploy turns each ViewMeta into rule text, stores it, and
 * hands the rules and metas to a ViewBaseOp for every grid the view touches. pushRule, pushRules,
 * deleteRule(s) and invalidCache change per-member state in ViewExecutionEngine and ViewCaches.
 * fullCreate empties a view's region and then has the servers holding each main path replay their
 * local entries through the engine in batches.
 */
package com.draledor.adf.grid.view3.manager;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteMethod.InvokeTypes;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.internal.IAdfServerOperations;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.api.IViewMetaProvider;
import com.draledor.adf.grid.view.common.AdfViewBuildHelper;
import com.draledor.adf.grid.view.common.ViewConstant;
import com.draledor.adf.grid.view.domain.ViewColumn;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewExecutionData;
import com.draledor.adf.grid.view.domain.ViewGroup;
import com.draledor.adf.grid.view.domain.ViewInfo;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view.domain.ViewRule;
import com.draledor.adf.grid.view.internal.ViewBaseOp;
import com.draledor.adf.grid.view.internal.cache.ViewCaches;
import com.draledor.adf.grid.view3.exec.ViewExecutionContext;
import com.draledor.adf.grid.view3.exec.ViewExecutionEngine;
import com.draledor.adf.grid.view3.exec.ViewRuleExecHelper;
import com.draledor.adf.grid.view3.internal.IViewServerOp;
import com.draledor.adf.grid.view3.parse.ViewMetaTranslateHelper;
import com.draledor.adf.grid.view3.parse.antlr.ViewJoinCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(securityCheckFlag = false, value = "ViewManagerService")
public class ViewManagerService {
    @Autowired
    private IViewServerOp viewOp;
    @Autowired
    private IAdfServerOperations serverOp;
    @Autowired
    private IViewMetaProvider metaProvider;


    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public boolean isView(String path) {
        return RegionHelper.getRegion(ViewConstant.VIEW_BASEINFO).containsKey(AdfViewBuildHelper.buildBaseInfoKey(path));
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public void deleteView(String path) {
        // Paths that are not views return at once, so no removal or cache invalidation happens for
        // them.
        if (!isView(path)) {
            return;
        }
        // Once base info is removed, isView is false for this path, even if a later removal
        // throws.
        this.serverOp.remove(ViewConstant.VIEW_BASEINFO, AdfViewBuildHelper.buildBaseInfoKey(path));
        List<ViewColumn> cols = this.listColumns(path);
        // Column keys are rebuilt from the view path and each column name and dropped in one
        // removeAll.
        Set<String> removeCols = Sets.newHashSet();
        if (cols != null && !cols.isEmpty()) {
            cols.forEach(col -> {
                removeCols.add(AdfViewBuildHelper.buildColumnKey(path, col.getColumn()));
            });
            this.serverOp.removeAll(ViewConstant.VIEW_COLUMN, removeCols);
        }

        List<ViewGroup> unions = this.listUnionGroups(path);
        Set<String> removeUnions = Sets.newHashSet();
        Set<String> removeMappings = Sets.newHashSet();
        // Grid ids of the raw paths that mappings read; only these grids get their caches
        // invalidated at the end.
        Set<String> knowGrids = Sets.newHashSet();
        if (unions != null && !unions.isEmpty()) {
            unions.forEach(union -> {
                String unionCode = union.getUnionCode();
                removeUnions.add(AdfViewBuildHelper.buildUnionGroupKey(path, unionCode));

                List<ViewColumnMapping> mappings = this.listColumnMappings(path, unionCode);
                if (mappings != null && !mappings.isEmpty()) {
                    mappings.forEach(mapping -> {
                        String rawPath = mapping.getRawPath();
                        // Mappings with a blank raw path add no grid, so getGridIdByRegionPath is
                        // never called on a blank path.
                        if (StringUtils.isNoneBlank(rawPath)) {
                            knowGrids.add(RegionHelper.getGridIdByRegionPath(rawPath));
                        }
                        removeMappings.add(AdfViewBuildHelper.buildColumnMappingKey(path, unionCode, mapping.getViewColumn()));
                    });
                }

            });
            // Union and mapping keys are gathered over all unions first, then removed in two bulk
            // calls.
            this.serverOp.removeAll(ViewConstant.VIEW_UNIONGROUP, removeUnions);
            this.serverOp.removeAll(ViewConstant.VIEW_COLUMNREF, removeMappings);
        }
        // Stored rules are removed even when the view has no unions; the returned set holds rule
        // names, not region keys.
        Set<String> removeRules = deleteRules(path);
        //invalid all server cache
        if (knowGrids != null && !knowGrids.isEmpty()) {
            for (String gridId : knowGrids) {
                ViewBaseOp op = new ViewBaseOp(gridId, null);
                op.invalidCache(path, removeRules);
            }
        }
    }

    private Set<String> deleteRules(String path) {
        // Removes each rule by a key built from the view path and the rule's raw path, and returns
        // the rule names; returns an empty set when there are no rules.
        List<ViewRule> rules = this.viewOp.listRules(path);
        Set<String> ruleNames = Sets.newHashSet();
        Set<String> removeRules = Sets.newHashSet();
        if (rules != null && !rules.isEmpty()) {
            rules.forEach(rule -> {
                ruleNames.add(rule.getName());
                removeRules.add(AdfViewBuildHelper.buildRulesKey(path, rule.getRawPath()));
            });
            LogUtil.getCoreLog().debug("remove rules {}", ruleNames);
            this.serverOp.removeAll(ViewConstant.VIEW_RULES, removeRules);
        }
        return ruleNames;
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public List<ViewColumn> listColumns(@Path String viewPath) {
        return this.viewOp.listColumns(viewPath);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public List<ViewGroup> listUnionGroups(@Path String viewPath) {
        return this.viewOp.listUnionGroups(viewPath);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public void deleteUnion(String viewPath, String unionCode) {
        this.serverOp.remove(ViewConstant.VIEW_UNIONGROUP, AdfViewBuildHelper.buildUnionGroupKey(viewPath, unionCode));
        Set<String> removeMappings = Sets.newHashSet();
        List<ViewColumnMapping> mappings = this.listColumnMappings(viewPath, unionCode);
        if (mappings != null && !mappings.isEmpty()) {
            mappings.forEach(mapping -> {
                removeMappings.add(AdfViewBuildHelper.buildColumnMappingKey(viewPath, unionCode, mapping.getViewColumn()));
            });
        }
        this.serverOp.removeAll(ViewConstant.VIEW_COLUMNREF, removeMappings);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public List<ViewColumnMapping> listColumnMappings(String viewPath, String groupCode) {
        return this.viewOp.listColumnMappings(viewPath, groupCode);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public List<ViewMeta> listViewMetas(@Path String rawPath) {
        return this.viewOp.listViewMetas(rawPath);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public Map<String, List<ViewMeta>> listAllViewMetas() {
        List<ViewInfo> views = this.serverOp.getAll(ViewConstant.VIEW_BASEINFO, ViewInfo.class);

        Map<String, List<ViewMeta>> m = new HashMap<String, List<ViewMeta>>();
        if (views != null && !views.isEmpty()) {
            views.forEach(view -> {
                m.put(view.getViewPath(), this.getViewMeta(view.getViewPath()));
            });
        }
        return m;
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public List<ViewMeta> getViewMeta(@Path String viewPath) {
        return this.viewOp.getViewMeta(viewPath);
    }

    /**
     * The columns of the raw path that the view reads: the raw columns mapped from it and the
     * columns its join conditions compare.
     */
    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public String[] getInterestingColumns(@Path String viewPath, String rawPath) {
        // LinkedHashSet keeps first-seen order and drops repeats, e.g. raw column "a" followed by
        // join columns a and b gives ["a", "b"].
        Set<String> cols = new LinkedHashSet<>();
        List<ViewMeta> metas = this.viewOp.getViewMeta(viewPath);
        if (metas != null) {
            for (ViewMeta meta : metas) {
                for (ViewColumnMapping vcm : meta.getColumns()) {
                    // rawPath is dereferenced here, so it must not be null; mappings whose raw
                    // path is null or differs are skipped.
                    if (!rawPath.equals(vcm.getRawPath())) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(vcm.getRawColumn())) {
                        cols.add(vcm.getRawColumn());
                    }
                    if (StringUtils.isNotEmpty(vcm.getJoinCondition())) {
                        cols.addAll(new ViewJoinCondition(vcm.getJoinCondition()).getCondColumns());
                    }
                }
            }
        }
        // Returns an empty array when the view has no metas.
        return cols.toArray(new String[0]);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public String deploy(@Path String viewPath) {
        StringBuilder msg = new StringBuilder(128);
        List<ViewMeta> metas = this.viewOp.getViewMeta(viewPath);
        if (metas != null && !metas.isEmpty()) {

            // Rule name to rule text; the same full map is sent to every grid.
            Map<String, String> rules = new HashMap<String, String>();
            Set<String> knowGrids = new HashSet<>();
            for (ViewMeta meta : metas) {

                String mainPath = meta.getMainPath();
                String ruleAll = ViewMetaTranslateHelper.translateToRule(meta);

                LogUtil.getCoreLog().info("rule content is {}", ruleAll);
                // For view "v1", union "u1" and main path "m1" the name is "rule_v1_u1_m1_rules".
                String ruleName = "rule_" + viewPath + "_" + meta.getUnionCode() + "_" + mainPath
                        + "_rules";
                JsonObject jsonObj = JsonObject.create();
                jsonObj.append("name", ruleName);
                jsonObj.append("content", ruleAll);
                jsonObj.append("rawPath", mainPath);
                jsonObj.append("viewPath", viewPath);
                // as PDX, whose fields the rule queries (IViewServerOp.listRules) read
                serverOp.put(ViewConstant.VIEW_RULES, AdfViewBuildHelper.buildRulesKey(viewPath, mainPath),
                        PdxUtils.fromJson(jsonObj.toJson()));

                rules.put(ruleName, ruleAll);

                List<ViewColumnMapping> vcms = meta.getColumns();
                for (ViewColumnMapping vcm : vcms) {
                    String path = vcm.getRawPath();
                    if (StringUtils.isEmpty(path)) {
                        continue;
                    }
                    // Grids come from every mapping's raw path, each meta's main path and the
                    // view's own path; the set keeps one entry per grid.
                    knowGrids.add(RegionHelper.getGridIdByRegionPath(path));
                }
                knowGrids.add(RegionHelper.getGridIdByRegionPath(mainPath));
            }
            knowGrids.add(RegionHelper.getGridIdByRegionPath(viewPath));
            // Each grid receives all rules and all metas, not just the ones that read its regions.
            knowGrids.forEach(gridId -> {
                ViewBaseOp op = new ViewBaseOp(gridId, "");
                LogUtil.getCoreLog().info("pushing rule to grid:[{}] : rule name is [{}]", gridId, rules.keySet());
                op.pushRules(viewPath, rules, metas);
            });

        }
        return msg.toString();
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVERS)
    public void pushRule(String viewPath, String ruleName, String content, ViewMeta meta) {
        // Registers one rule and merges one meta into the view cache, creating a one-element cache
        // when none exists; content becomes bytes in the platform default charset.
        LogUtil.getCoreLog().info("recieve new rule {},view path:{}", ruleName, viewPath);
        ViewExecutionEngine.getInstance().addRule(ruleName, content.getBytes());
        if (ViewCaches.exist(viewPath)) {
            ViewCaches.getCache(viewPath).update(meta);
        } else {
            ViewCaches.newCache(viewPath, Lists.newArrayList(meta));
        }
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVERS)
    public void pushRules(String viewPath, Map<String, String> rules, List<ViewMeta> metas) {
        LogUtil.getCoreLog().info("recieve new rules {},view path:{}", rules.keySet(), viewPath);
        ViewExecutionEngine.getInstance().addRules(rules);
        if (ViewCaches.exist(viewPath)) {
            ViewCaches.getCache(viewPath).refresh(metas);
        } else {
            ViewCaches.newCache(viewPath, metas);
        }
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public void clearViewData(@Path String viewPath) {

    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public void fullCreate(@Path String viewPath) {
        boolean cleanViewRegionFirst = true;

        if (cleanViewRegionFirst) {
            ADFService adfService = ADFContext.getBean(ADFService.class);
            adfService.onPath(viewPath).removeAll();
        }
        List<ViewMeta> viewMetas = metaProvider.getViewMeta(viewPath);
        for (ViewMeta meta : viewMetas) {
            String mainPath = meta.getMainPath();
            LogUtil.getCoreLog().info("about to call fullcreate for {}", mainPath);

            IRemoteService<ViewManagerService> irs = IBiz.remote(ViewManagerService.class);
            irs.onServers(mainPath).fullCreate(mainPath, meta);
        }
    }

    /**
     * Entries per engine call in the overload below; read once when each call starts.
     */
    int bulkSize = 200;

    @RemoteMethod(type = InvokeTypes.ON_SERVERS)
    public void fullCreate(@Path String mainPath, ViewMeta viewMeta) {

        ViewExecutionEngine vee = ViewExecutionEngine.getInstance();

        Region r = RegionHelper.getRegion(mainPath);

        if (r == null) {
            LogUtil.getCoreLog().warn("Main region not found: {}", mainPath);
            return;
        }

        // A partitioned region is narrowed to this member's local primary buckets, so entries held
        // as secondary copies are skipped.
        if (PartitionRegionHelper.isPartitionedRegion(r)) {
            r = PartitionRegionHelper.getLocalPrimaryData(r);
        }

        Iterator<Map.Entry<Object, Object>> itr = r.entrySet().iterator();

        // With 450 entries and a size of 200 the engine runs on 200, 200, then a trailing 50.
        int bulkSizeLimit = bulkSize;
        int counter = 0;
        List<ViewExecutionData> data = new ArrayList<>();

        while (itr.hasNext()) {
            counter++;
            Map.Entry<Object, Object> ent = itr.next();
            ViewExecutionData ved = ViewRuleExecHelper.newViewExecutionData(ent);
            data.add(ved);
            if (counter % bulkSizeLimit == 0) {
                // The current context is filled before each excute call, which reads the raw path,
                // meta, data list and mode "C" from it.
                ViewExecutionContext vec = ViewExecutionContext.currentContext();
                vec.setRawPath(mainPath);
                vec.setViewMeta(viewMeta);
                vec.setDataList(data);
                vec.setMode("C");
                LogUtil.getCoreLog().info("about to execute rule, data size={}", data.size());
                vee.excute();
                // The same list object is reused, so it is cleared only after excute returns; the
                // counter resets to keep the modulo test counting within the batch.
                data.clear();
                counter = 0;
            }
        }
        // Runs the leftover partial batch; nothing runs when the entry count is a multiple of the
        // batch size or the region is empty.
        if (counter != 0) {
            ViewExecutionContext vec = ViewExecutionContext.currentContext();
            vec.setRawPath(mainPath);
            vec.setViewMeta(viewMeta);
            vec.setDataList(data);
            vec.setMode("C");
            LogUtil.getCoreLog().info("about to execute rule, data size={}", data.size());
            vee.excute();
        }
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public Map<String, String> listRules() {
        Map<String, String> m = new HashMap<String, String>();
        List<String> l = this.serverOp.getAll(ViewConstant.VIEW_RULES);
        if (l != null && !l.isEmpty()) {
            JsonObject jsonObj = null;
            for (String s : l) {
                jsonObj = JsonObject.append(s);
                m.put(jsonObj.getValue("name"), jsonObj.getValue("content"));
            }
        }
        return m;
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVERS)
    public void deleteRule(String ruleName) {
        ViewExecutionEngine.getInstance().deleteRule(ruleName);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVERS)
    public void deleteRules(Set<String> rules) {
        ViewExecutionEngine.getInstance().deleteRules(rules);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVERS)
    public void invalidCache(String viewPath, Set<String> rules) {
        ViewCaches.removeCache(viewPath);
        ViewExecutionEngine.getInstance().deleteRules(rules);
    }

    @RemoteMethod(type = InvokeTypes.ON_SERVER)
    public Set<String> listRawMainPaths(String viewPath) {
        List<ViewGroup> unions = this.viewOp.listUnionGroups(viewPath);
        Set<String> mainPaths = Sets.newHashSet();
        if (unions != null && !unions.isEmpty()) {
            unions.forEach(union -> {
                String mainPath = union.getMainPath();
                if (StringUtils.isNoneBlank(mainPath)) {
                    if (this.isView(mainPath)) {
                        mainPaths.addAll(this.listRawMainPaths(mainPath));
                    } else {
                        mainPaths.add(mainPath);
                    }
                }
            });
        }
        return mainPaths;
    }

}
