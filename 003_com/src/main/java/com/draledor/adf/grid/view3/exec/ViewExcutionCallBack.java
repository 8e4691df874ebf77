/*
 * Listens to rule agenda events and, after each rule match fires, writes the rows that rule left
 * in its work area into the view grid. It reads the "vep" binding from the match, and unless that
 * ViewExecParams asks to skip the callback, it takes its "view" list and sends the rows to
 * ViewRuleExecHelper.putData in batches of 1000. Each row is given a JSON key built from the
 * view's primary key columns, or a random UUID when there are none. Entries that already carry a
 * key keep it. Before each write, addSourceColumn may fill in "_source_path_" with the view's main
 * path.
 */
package com.draledor.adf.grid.view3.exec;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.drools.core.event.DefaultAgendaEventListener;
import org.kie.api.event.rule.AfterMatchFiredEvent;
import org.kie.api.runtime.rule.Match;

public class ViewExcutionCallBack extends DefaultAgendaEventListener {

    /**
     * Workarea 变量的固定名称，实际值在 drl 中确定
     */
    private static final String ID_RESULT = "vep";

    /**
     * 重载规则执行的后续动作
     */
    @Override
    public void afterMatchFired(AfterMatchFiredEvent event) {
        Match match = event.getMatch();
        String ruleId = match.getRule().getId();
        LogUtil.getCoreLog().info("after match rule({}) fired start!!!", ruleId);
        super.afterMatchFired(event);
        // The binding named "vep" must be declared by the rule itself. Matches whose rule binds no
        // such variable, or binds a different type, fall through without writing anything.
        Object o = match.getDeclarationValue(ID_RESULT);
        if (o != null && o instanceof ViewExecParams) {
            ViewExecParams vep = (ViewExecParams) o;
            // The skip flag comes from ViewExecutionContext through buildVep. When it is set, the
            // rule's results stay in the work area and are not persisted here.
            if (vep.isSkipCallback()) {
                LogUtil.getCoreLog().info("callback skipped for rule({})", ruleId);
            }else {
                bulkPutData(vep);
            }
        }
        LogUtil.getCoreLog().info("after match rule({}) fired end!!!", ruleId);

    }

    @SuppressWarnings("rawtypes")
    private void bulkPutData(ViewExecParams vep) {
        String viewPath = vep.getViewPath();
        List lst = vep.getWaView();
        Map<String, String> bulkData = new HashMap<>();
        int cntInBulk = 0;
        // A batch is flushed each time 1000 rows have been counted. For example, 2500 rows give
        // two puts of 1000 inside the loop and a final put of 500 after it.
        int bulkPutSize = 1000;

        if (lst == null) {
            return;
        }
        int size = lst.size();
        if (size == 0) {
            return;
        }
        ViewMeta viewMeta = vep.getViewMeta();

        // 判断是否是List<Map<String, Object>>的格式
        Object o = lst.get(0);
        // The shape of the list is decided by its first element only, and every later element is
        // cast to that same shape. A list whose first element is neither a Map nor a Map.Entry
        // writes nothing, because cntInBulk stays 0.
        if (o instanceof Map) {
            for (int i = 0; i < size; i++) {
                Map map = (Map) lst.get(i);
                String k = null;
                String[] pks = viewMeta.getPkcols();
                // With no key columns each row gets a fresh UUID key, so writing the same row
                // twice stores it under two different keys.
                if (pks == null || pks.length == 0) {
                    k = JsonObject.create().append("key", UUID.randomUUID()).toJson();
                }else {
                    // The key is a JSON object with the key columns in pkcols order. For example,
                    // pkcols {"id","ver"} and a row with id 7 and ver 2 give an object holding id
                    // 7 and ver 2, so rows that share these values share a key.
                    JsonObject jok = JsonObject.create();
                    for (String pk : pks) {
                        jok.append(pk, map.get(pk));
                    }
                    k = jok.toJson();
                }
                String v = JsonUtils.objectToJson(map);
                // Rows with the same key overwrite each other in the HashMap, but cntInBulk still
                // counts both. A flushed batch can therefore hold fewer than 1000 entries.
                bulkData.put(k, v);
                cntInBulk++;
                if (cntInBulk % bulkPutSize == 0) {
                    Map data = addSourceColumn(bulkData,vep.getMainPath(),vep.getSourceSystem());
                    ViewRuleExecHelper.putData(viewPath, data);
                    // When addSourceColumn returns the batch unchanged, this clears the same map
                    // that was just handed to putData.
                    bulkData.clear();
                    cntInBulk = 0;
                }
            }
        }else if (o instanceof Map.Entry) {
            // In the entry form the key is taken as given and only the value map is serialised to
            // JSON.
            for (int i = 0; i < size; i++) {
                Map.Entry<String, Map> ent = (Map.Entry<String, Map>) lst.get(i);
                String k = ent.getKey();
                Map map = ent.getValue();
                String v = JsonUtils.objectToJson(map);
                bulkData.put(k, v);
                cntInBulk++;
                if (cntInBulk % bulkPutSize == 0) {
                    Map data = addSourceColumn(bulkData,vep.getMainPath(),vep.getSourceSystem());
                    ViewRuleExecHelper.putData(viewPath, data);
                    bulkData.clear();
                    cntInBulk = 0;
                }
            }
        }
        // Flushes the last partial batch, which is the only flush for lists of fewer than 1000
        // rows.
        if (cntInBulk > 0) {
            Map data = addSourceColumn(bulkData,vep.getMainPath(),vep.getSourceSystem());
            ViewRuleExecHelper.putData(viewPath, data);
            bulkData.clear();
            cntInBulk = 0;
        }
    }

    /**
     * 为每条记录补充 _source_path_ 字段（缺失时取主表路径）
     */
    private Map addSourceColumn(Map bulkData, String mainPath,String sourceSystem) {
        Map returnData = new HashMap<>();
        if (!bulkData.containsKey("_source_path_") || bulkData.get("_source_path_") == null ||
                StringUtils.isBlank(bulkData.get("_source_path_").toString())) {
            bulkData.forEach((k, v) -> {
                JsonObject json = JsonObject.append((String) v);
                if(StringUtils.isEmpty(json.getValue("_source_path_")))
                    json.append("_source_path_", mainPath);
                returnData.put(k, json.toJson());
            });
            return returnData;
        }
        return bulkData;
    }

}
