/*
 * Builds view records by passing each main-region entry held on this member to a rule runner,
 * which fills a result map. The results from all records gather in one map that is committed to
 * the view through ViewManager. The view map and a mapping map are shared across one fullCreate
 * run and passed to every commit.
 */
package com.draledor.adf.grid.view.builder;

import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataHelper;
import com.draledor.adf.client.api.remote.RawDataTemplate;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewBuilderImpl implements IViewBuilder, Serializable {
	private static final long serialVersionUID = -6998358886926732867L;
	/**
	 * A commit happens whenever the gathered view map's size is a multiple of this value after a
	 * merge; whatever remains is committed at the end.
	 */
	public static final int batchSize = 5000;
	private RawDataTemplate mainTpl = null;
	private RawDataTemplate viewTpl = null;

	private IViewRuleRunner vrrProcessOne = null;

	public ViewBuilderImpl(String regionFullPath, String viewFullPath, String drlFilePath) {
		mainTpl = RawDataHelper.getInstance().createTemplate(regionFullPath);
		viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);

		vrrProcessOne = ViewRuleRunnerFactory.createViewRuleRunner(drlFilePath);
	}

	@Override
	public String fullCreate() {
		LogUtil.startTimer();
		LogUtil.getAppLog().info("Start build view:" + viewTpl.getFullPath());

		// Counts every entry iterated, including those that gave no result, so the returned
		// "process:N" is not the number of view records.
		int i = 0;
		Object key;
		RawData value;
		Map m;
		Map views = new HashMap();
		Map mapping = new HashMap();

		Iterator itr = mainTpl.localKeyIterator();

		while (itr.hasNext()) {
			key = itr.next();
			// Only keys held locally are visited, so on a partitioned main region each member
			// builds from its own data.
			value = mainTpl.get(key);

			m = processOne(value, mapping);
			if (m == null || m.isEmpty()) {
				i++;
				continue;
			}

			// Results are merged by key, so a later record overwrites an earlier result that has
			// the same key.
			views.putAll(m);

			if (views.size() % batchSize == 0) {
				ViewManager.getInstance().commit(viewTpl, views, mapping);
			}
			i++;
		}

		if (!views.isEmpty())
			ViewManager.getInstance().commit(viewTpl, views, mapping);

		String ret = "process:" + i;
		LogUtil.getAppLog().info("finish build view:" + viewTpl.getFullPath() + " cost:" + LogUtil.cost());

		return ret;
	}

	@Override
	public Map processOne(RawData value, Map mapping) {

		// Null entries, null values, values with no PDX form, and a missing runner all give null,
		// which fullCreate counts and skips.
		if (value == null || value.getValue() == null) {
			return null;
		}

		if (value.getValue().toPdx() == null) {
			return null;
		}

		if (vrrProcessOne == null) {
			return null;
		}

		Object key = value.getKey();

		ViewRuleProcessOneMessage msg = new ViewRuleProcessOneMessage();
		msg.setViewBuilder(this);
		msg.setRecKey(key);
		msg.setRecVal(value);
		msg.setRecValue(value.getValue());
		// Each record gets a fresh result map, while the mapping is the one shared by the whole
		// build.
		msg.setResultMap(new HashMap());
		msg.setMapping(mapping);

		try {
			vrrProcessOne.processOne(msg);
		}
		catch (Exception e) {
			// A rule failure is logged and the record is skipped; the build continues with the
			// next entry.
			LogUtil.getAppLog().error("failed to process view record:", e);
			return null;
		}

		return msg.getResultMap();
	}
}
