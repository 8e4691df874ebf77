/*
 * Runs the configured data-check rules over a region as a distributed function. processDataRule
 * runs on a server. It reads the run settings, builds counters and deletes stored value samples
 * for them. It then invokes processDataOnRegion on the region with a DataCheckResultCollector that
 * merges the members' outputs. processDataOnRegion scans the member's local data in batches. It
 * passes each batch to line-based counters through RuleServiceImpl and to aggregation counters
 * through the rule runner. Aggregation counters go through the steps "prepareCounter",
 * "processOneData" per batch and "processSum", in that order.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RemoteService(securityCheckFlag = false)
public class DataCheckService {

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public String processDataRule(String path) {
        long start = System.currentTimeMillis();
        LogUtil.getCoreLog().info("Check data rules on server start!");
        List<IRuleCounter> lstCounters;
        String settings = RuleRegionHelper.getRuleRunningSettings(path);
        Map mapSettings = RuleServiceImpl.parseRuleRunSettings(settings);

        // These counters are used only to delete old values and to configure the collector; each
        // member builds its own counters in processDataOnRegion.
        lstCounters = RuleServiceImpl.prepareCounters(path, mapSettings);

        //存在汇总的性质，先把对应的校验结果删除掉
        deleteOldValues(path, lstCounters);

        // setLstCounters can throw ADFException here, before the region function runs, when no
        // rules are defined.
        DataCheckResultCollector rc = new DataCheckResultCollector(path);
        rc.setLstCounters(lstCounters);

        Object result = IBiz.remote(this)
                .withResultCollector(rc)
                .onRegion(path)
                .processDataOnRegion();

        LogUtil.getCoreLog().info("Check data rules on server with path:{} finished in:{} return:{}", path, (System.currentTimeMillis() - start), result);

        // A null result is returned as an empty string rather than null.
        return result == null ? "" : result.toString();
    }

    /**
     * Removes keys in chunks of 100, so 250 keys go out as 100, 100 and then 50. Keys use the same
     * form that saveValues writes, so samples from an earlier run do not survive for these
     * counters' columns.
     */
    private void deleteOldValues(String path, List<IRuleCounter> lstCounters) {
        List<String> toDeleteKeys = new ArrayList<>();
        for (IRuleCounter irc : lstCounters) {
            String ruleType = irc.getType();
            List<String> columnList = irc.getKeys();
            // A counter without keys adds nothing to delete.
            if (columnList != null) {
                for (String column : columnList) {
                    String key = JsonObject.create()
                            .append("path", path)
                            .append("columns", column)
                            .append("ruleType", ruleType)
                            .append("recType", "values")
                            .toJson();
                    toDeleteKeys.add(key);
                    if (toDeleteKeys.size() == 100) {
                        RuleRegionHelper.getRuleRegion().removeAll(toDeleteKeys);
                        toDeleteKeys.clear();
                    }
                }
            }
        }

        if (toDeleteKeys.size() > 0) {
            RuleRegionHelper.getRuleRegion().removeAll(toDeleteKeys);
            toDeleteKeys.clear();
        }
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public Object processDataOnRegion() {
        LogUtil.getCoreLog().info("Check data rules on region start!");
        long start = System.currentTimeMillis();
        // The cast assumes the call arrives through onRegion, as processDataRule invokes it.
        RegionFunctionContext rfc = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        String path = rfc.getDataSet().getFullPath();
        // Each member reads the settings again from the rule region instead of receiving them as
        // arguments.
        String settings = RuleRegionHelper.getRuleRunningSettings(path);

        Map resultMap = new HashMap<>();
        Map mapSettings = RuleServiceImpl.parseRuleRunSettings(settings);


        // A missing batchSize takes 1000, as in RuleServiceImpl. A non-numeric value throws
        // NumberFormatException here, and zero makes the modulo below throw ArithmeticException.
        int batchSize = Integer.parseInt("" + mapSettings.getOrDefault("batchSize", 1000));
        List<String> definedRules = null;
        if (mapSettings.containsKey("rules")) {
            definedRules = (List<String>) mapSettings.get("rules");
        }

        List<IRuleCounter> lstCounters = RuleServiceImpl.prepareCounters(path, mapSettings);
        List<IRuleCounter> lstCountersAggregation = new ArrayList<>();
        List<IRuleCounter> lstCountersLineBased = new ArrayList<>();
        for (IRuleCounter rc : lstCounters) {
            if ("aggregation".equals(rc.getMode())) {
                lstCountersAggregation.add(rc);
            } else
                lstCountersLineBased.add(rc);
        }

        RuleRunner rr = null;
        boolean isAggregation = false;
        // The runner is built only when counters exist. With none, rr stays null, no rule runs,
        // and the map returned holds only "entrySize".
        if (lstCounters.size() > 0) {
            if (definedRules != null && definedRules.size() > 0) {
                Map<String, String> rules = RuleServiceImpl.getRuleContents(definedRules);
                rr = RuleRunner.getRunner(rules);
            } else {
                throw new ADFException("no rule defined");
            }
        }
        if (lstCountersAggregation.size() > 0) {
            isAggregation = true;
            for (IRuleCounter irc : lstCountersAggregation) {
                prepareAggregationCounter(irc, rr);
            }
        }

        Region r = RegionHelper.getRegion(path);
        // For a partitioned region only this member's local primary buckets are scanned, so across
        // members each record is checked once.
        if (PartitionRegionHelper.isPartitionedRegion(r))
            r = PartitionRegionHelper.getLocalPrimaryData(r);

        Iterator<Map.Entry<Object, Object>> itr = r.entrySet().iterator();
        int counter = 0;
        List<Map.Entry<Object, Object>> batchData = new ArrayList<Map.Entry<Object, Object>>();
        List<PdxInstance> batchPdx = new ArrayList<>();
        while (itr.hasNext()) {
            Map.Entry<Object, Object> entry = itr.next();
            PdxInstance pdxInstance = (PdxInstance) entry.getValue();
            // Entries with a null value are skipped and do not count toward a batch.
            if (pdxInstance == null) {
                continue;
            }
            counter++;
            batchData.add(entry);
            batchPdx.add(pdxInstance);
            // counter is reset after each batch; batchData is emptied by runRuleOnBatchData, so each
            // line-based call sees only the current batch, and batchPdx is emptied by
            // processOneDataAggregation.
            if ((counter % batchSize) == 0) {
                if (rr != null)
                    RuleServiceImpl.runRuleOnBatchData(path, rr, lstCountersLineBased, batchData);
                if (isAggregation) {
                    processOneDataAggregation(lstCountersAggregation, batchPdx, rr);
                }
                counter = 0;
            }
        }
        // Runs the last, partial batch; when the entry count is an exact multiple of batchSize,
        // counter is 0 and nothing runs here.
        if (counter != 0) {
            if (rr != null)
                RuleServiceImpl.runRuleOnBatchData(path, rr, lstCountersLineBased, batchData);
            if (isAggregation) {
                processOneDataAggregation(lstCountersAggregation, batchPdx, rr);
            }
        }

        // resultMap is handed to the runner with each aggregation counter at step "processSum", so
        // rule output can reach the map this member returns.
        if (isAggregation) {
            for (IRuleCounter irc : lstCountersAggregation) {
                sumAggragation(irc, resultMap, rr);
            }
        }
        // Line-based values go in a separate "lineBaseValues" string, which the collector merges
        // and stores in the rule region.
        if (rr != null) {
            resultMap.put("lineBased", RuleServiceImpl.makeRunRuleCounterResult("success", lstCountersLineBased));
            resultMap.put("lineBaseValues", RuleServiceImpl.makeRunRuleValues("success", lstCountersLineBased));
        }

        // The local primary size for a partitioned region, otherwise the whole region's size; the
        // collector sums these counts or takes the first one.
        resultMap.put("entrySize", r.size());
        LogUtil.getCoreLog().info("Check data rules on region with path:{} finished in:{}", path, System.currentTimeMillis() - start);
        return resultMap;
    }

    /**
     * rr is set whenever this runs, because aggregation counters mean lstCounters is non-empty, so
     * a runner was built or an exception was thrown.
     */
    private void prepareAggregationCounter(IRuleCounter irc, RuleRunner rr) {
        List objects = new ArrayList<>();

        irc.setStep("prepareCounter");
        objects.add(irc);
        rr.process(objects);
    }

    private void sumAggragation(IRuleCounter irc, Map resultMap, RuleRunner rr) {
        List objects = new ArrayList<>();
        irc.setStep("processSum");
        objects.add(irc);
        objects.add(resultMap);
        rr.process(objects);
    }

    /**
     * Sends all aggregation counters followed by the batch's PDX values in one list. It then
     * clears the caller's batchPdx so the next batch starts empty.
     */
    private void processOneDataAggregation(List<IRuleCounter> ircList, List batchData, RuleRunner rr) {
        if (ircList == null || ircList.size() == 0) {
            return;
        }
        for (IRuleCounter irc : ircList) {
            irc.setStep("processOneData");
        }
        List objects = new ArrayList<>(ircList);
        objects.addAll(batchData);
        rr.process(objects);
        batchData.clear();
    }
}
