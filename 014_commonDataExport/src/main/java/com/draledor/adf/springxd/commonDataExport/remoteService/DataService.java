package com.draledor.adf.springxd.commonDataExport.remoteService;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The data servers' side of DataServiceApi. listData runs on each server for its own rows of the
 * path and sends, in blocks of `limit` rows, the JSON text of each row that matches the query,
 * with the columns named by hints in their order. The query is the reader's: "*:*" (all rows), or
 * terms joined by "&&", each `field:value`, `field >number` or `field=="value"`.
 */
@RemoteService(value = "adf.data.ingestion.region.out.rs", securityCheckFlag = false)
public class DataService {

	@RemoteMethod
	public void listData(String regionFqn, String whereClause, String[] hints, int limit) {
		RegionFunctionContext rfc = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
		ResultSender<Object> sender = rfc.getResultSender();
		Region<Object, Object> data = PartitionRegionHelper.isPartitionedRegion(rfc.getDataSet())
				? PartitionRegionHelper.getLocalDataForContext(rfc) : rfc.getDataSet();
		String[] terms = StringUtils.splitByWholeSeparator(whereClause, "&&");
		LogUtil.getCoreLog().info("listData {} where {} rows here {}", regionFqn, whereClause, data.size());
		List<String> block = new ArrayList<String>();
		for (Object value : data.values()) {
			PdxInstance row = (PdxInstance) value;
			if (!matches(row, terms)) {
				continue;
			}
			Map<String, Object> columns = new LinkedHashMap<String, Object>();
			for (String hint : hints) {
				columns.put(hint, row.getField(hint));
			}
			block.add(JsonUtils.objectToJson(columns));
			if (block.size() == limit) {
				sender.sendResult(block);
				block = new ArrayList<String>();
			}
		}
		sender.lastResult(block);
	}

	private static boolean matches(PdxInstance row, String[] terms) {
		for (String term : terms) {
			term = term.trim();
			if (term.equals("*:*")) {
				continue;
			}
			int at;
			if ((at = term.indexOf("==")) > 0) {
				String value = StringUtils.strip(term.substring(at + 2).trim(), "\"");
				if (!value.equals(String.valueOf(row.getField(term.substring(0, at).trim())))) {
					return false;
				}
			} else if ((at = term.indexOf('>')) > 0) {
				Object field = row.getField(term.substring(0, at).trim());
				if (!(field instanceof Number) || ((Number) field).longValue() <= Long.parseLong(term.substring(at + 1).trim())) {
					return false;
				}
			} else if ((at = term.indexOf(':')) > 0) {
				if (!term.substring(at + 1).trim().equals(String.valueOf(row.getField(term.substring(0, at).trim())))) {
					return false;
				}
			}
		}
		return true;
	}
}
