/*
 * Gathers the maps that each member returns from the region-side data check and combines them into
 * one run result. addResult runs once per member result. It collects line-based result strings,
 * JSON lists of sample values and per-member entry counts, and hands each map to every aggregation
 * counter through the rule runner at step "addResult". getResult then merges and stores the value
 * samples, runs each aggregation counter at step "getResult", totals the region size and merges
 * everything. setLstCounters must run first, because it builds the rule runner that both
 * aggregation paths call.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.cache.execute.DefaultResultCollector;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataCheckResultCollector extends DefaultResultCollector {
    /**
     * Region being checked; it is also the "path" part of every stored value key and the region
     * whose size is reported.
     */
    private final String path;
    /**
     * One line-based result string per member, plus the aggregation result string that getResult
     * appends.
     */
    List<String> result = new ArrayList<>();
    /**
     * Raw JSON strings from each member's "lineBaseValues", parsed only in saveValues.
     */
    List<String> valuesList = new ArrayList<>();
    /**
     * One count per member that sent "entrySize"; a null count is skipped when summing for a
     * partitioned region.
     */
    List<Integer> entrySizeList = new ArrayList<>();
    List<IRuleCounter> lstCountersAggregation = new ArrayList<>();
    List<IRuleCounter> lstCountersLineBased = new ArrayList<>();
    /**
     * Stays null when setLstCounters got a null or empty list; the aggregation list is then empty
     * too, so rr is never called.
     */
    RuleRunner rr = null;

    public DataCheckResultCollector(String path) {
        this.path = path;
    }

    /**
     * The counter is sent to the runner alone, with its step set to "getResult".
     */
    private void getResultAggregation(IRuleCounter irc) {
        List objects = new ArrayList<>();
        irc.setStep("getResult");
        objects.add(irc);
        rr.process(objects);
    }

    /**
     * 1 merge values to single values set
     * 2. save to Region
     */
    private void saveValues() {
        LogUtil.startTimer();
        //1 merge the values
        Map<String, Set<String>> toAddEntries = new HashMap<>();
        for (String jsonValue : valuesList) {
            // Each string is read as a JSON list of maps holding "type" and "values", where
            // "values" maps a column name to a list of values.
            List counterList = JsonUtils.jsonToObject(jsonValue, List.class);
            if (counterList != null && counterList.size() > 0) {
                for (Object item : counterList) {
                    Map mapVars = (Map) item;
                    String type = (String) mapVars.get("type");
                    Map valueMap = (Map) mapVars.get("values");
                    if (valueMap != null && valueMap.size() > 0) {
                        Iterator it = valueMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, List> entry = (Map.Entry<String, List>) it.next();
                            String column = entry.getKey();
                            List valueSet = entry.getValue();
                            if (valueSet != null && valueSet.size() != 0) {
                                String toAddKey = JsonObject.create()
                                        .append("path", path)
                                        .append("columns", column)
                                        .append("ruleType", type)
                                        .append("recType", "values")
                                        .toJson();
                                Set<String> toAddValue = toAddEntries.get(toAddKey);
                                if (toAddValue == null) {
                                    toAddValue = new HashSet<>();
                                    toAddEntries.put(toAddKey, toAddValue);
                                }
                                toAddValue.addAll(valueSet);
                            }
                        }
                    }
                }
            }
        }
        //2 save to region;
        Map<String, String> regionEntries = new HashMap<>();
        Iterator it = toAddEntries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<String>> entry = (Map.Entry<String, Set<String>>) it.next();
            Set<String> valueSet = entry.getValue();
            // Caps a stored sample at 15 values plus a "..." marker, so a set of 20 values is
            // stored as 16 items. The values come from a HashSet, so which 15 are kept follows
            // hash order. subList is a view of a fresh ArrayList, so adding the marker grows that
            // list.
            if (valueSet.size() > 15) {
                List subValueSet = new ArrayList(valueSet).subList(0, 15);
                subValueSet.add("...");
                regionEntries.put(entry.getKey(), JsonObject.create().append("values", subValueSet).toJson());
            } else {
                regionEntries.put(entry.getKey(), JsonObject.create().append("values", new ArrayList(valueSet)).toJson());
            }
        }

        // All keys are written in one putAll. A column that got no values this run gets no entry,
        // so its old entry, removed before the run, stays absent.
        RuleRegionHelper.getRuleRegion().putAll(regionEntries);
        LogUtil.getCoreLog().info("Save detail values to region cost:{}ms", LogUtil.cost());
    }

    /**
     * For a partitioned region each member reports only its local primary size, so the counts are
     * summed: 400 and 600 give 1000. Otherwise only the first count is used. With no counts the
     * size is 0.
     */
    private long calculateRegionSize() {
        Region r = RegionHelper.getRegion(path);
        long regionSize = 0;
        if (PartitionRegionHelper.isPartitionedRegion(r)) {
            for (Integer portionSize : entrySizeList) {
                if (portionSize != null) {
                    regionSize += portionSize.intValue();
                }
            }
        } else if (entrySizeList.size() > 0) {
            regionSize = entrySizeList.get(0).longValue();
        }
        return regionSize;
    }

    @Override
    public Object getResult() throws FunctionException {
        // Samples are stored before the aggregation results are collected. This method reads only
        // state built by addResult, so it relies on every member's result having arrived.
        saveValues();
        for (IRuleCounter irc : lstCountersAggregation) {
            getResultAggregation(irc);
        }
        long totalCount = calculateRegionSize();
        // The aggregation counters become one more result string, which mergeRunResults merges
        // along with the members' line-based strings.
        result.add(RuleServiceImpl.makeRunRuleCounterResult("success", lstCountersAggregation));
        return RuleServiceImpl.mergeRunResults(result, totalCount);
    }

    private void addResultAggregation(IRuleCounter irc, HashMap resultMap) {
        List objects = new ArrayList<>();
        irc.setStep("addResult");
        objects.add(irc);
        objects.add(resultMap);
        rr.process(objects);
    }

    /**
     * Synchronized because results from several members can arrive at the same time and the lists
     * are plain ArrayLists. Items that are not HashMaps are ignored.
     */
    @Override
    public synchronized void addResult(DistributedMember distributedMember,
                                       Object item) {

        if (item instanceof HashMap) {
            HashMap resultMap = (HashMap) item;
            if (resultMap.containsKey("lineBased")) {
                String lineBasedResult = resultMap.get("lineBased").toString();
                result.add(lineBasedResult);
            }
            if (resultMap.containsKey("lineBaseValues")) {
                String lineBaseValues = resultMap.get("lineBaseValues").toString();
                valuesList.add(lineBaseValues);
            }
            if (resultMap.containsKey("entrySize")) {
                // Throws ClassCastException if "entrySize" holds something other than an Integer.
                Integer entrySize = (Integer) (resultMap.get("entrySize"));
                entrySizeList.add(entrySize);
            }
            for (IRuleCounter irc : lstCountersAggregation) {
                addResultAggregation(irc, resultMap);
            }

        }
    }

    /**
     * Reads the same run settings as the region-side function. It throws ADFException when
     * counters exist but no rules are listed, before any function is dispatched. A counter with
     * any mode other than "aggregation" is treated as line-based.
     */
    public void setLstCounters(List<IRuleCounter> lstCounters) {
        if (lstCounters != null && !lstCounters.isEmpty()) {
            String settings = RuleRegionHelper.getRuleRunningSettings(path);
            Map mapSettings = RuleServiceImpl.parseRuleRunSettings(settings);
            List<String> definedRules = null;
            if (mapSettings.containsKey("rules")) {
                definedRules = (List<String>) mapSettings.get("rules");
            }
            if (definedRules != null && definedRules.size() > 0) {
                Map<String, String> rules = RuleServiceImpl.getRuleContents(definedRules);
                rr = RuleRunner.getRunner(rules);
            } else {
                throw new ADFException("no rule defined");
            }

            for (IRuleCounter rc : lstCounters) {
                if ("aggregation".equals(rc.getMode())) {
                    lstCountersAggregation.add(rc);
                    prepareAggregationCounter(rc);
                } else
                    lstCountersLineBased.add(rc);
            }
        }
    }

    /**
     * Does nothing here; aggregation counters go through their "prepareCounter" step in
     * processDataOnRegion on each member.
     */
    private void prepareAggregationCounter(IRuleCounter irc) {
    }


}
