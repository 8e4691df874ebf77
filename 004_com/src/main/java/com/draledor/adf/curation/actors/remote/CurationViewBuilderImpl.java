/*
 * Builds a view region from a main region by running a rule engine over each record. fullCreate
 * walks every key of the main template, loads each record through get, and passes it to
 * processOne, which packs it into a message for the rule runner and returns the map the runner
 * fills in. The resulting entries build up in one map and are committed to the view template
 * through ViewManager in batches and once more at the end. A single mapping map is shared across
 * all records and all commits.
 */
package com.draledor.adf.curation.actors.remote;

import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataTemplate;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewManager;
import com.draledor.adf.grid.view.builder.IViewBuilder;
import com.draledor.adf.grid.view.builder.IViewRuleRunner;
import com.draledor.adf.grid.view.builder.ViewRuleProcessOneMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.util.Assert;

public class CurationViewBuilderImpl implements IViewBuilder {
	public static final int batchSize = 5000;
	
	private RawDataTemplate mainTpl = null;
	private RawDataTemplate viewTpl = null;
	private IViewRuleRunner vrrProcessOne = null;

	public CurationViewBuilderImpl(String regionFullPath, String viewFullPath, IViewRuleRunner vrrProcessOne) {
		// Both templates come from CurationRawDataHelper, one for the source region and one for
		// the view region.
		mainTpl =  CurationRawDataHelper.getInstance().createTemplate(regionFullPath);
		viewTpl = CurationRawDataHelper.getInstance().createTemplate(viewFullPath);
		this.vrrProcessOne  = vrrProcessOne;
	}

	public String fullCreate() {
		LogUtil.startTimer();
		LogUtil.getAppLog().info("Start build view:"+viewTpl.getFullPath());

		int i=0;

		Map views = new HashMap();
		// The same mapping instance is handed to every processOne call and every commit, so
		// whatever the runner records there builds up over the whole run.
		Map mapping = new HashMap();

		Iterator itr = mainTpl.localKeyIterator();
		while(itr.hasNext()){
			Object key = itr.next();	 
			RawData value = mainTpl.get(key);

			Map m  =  processOne(value, mapping);

			if(m!=null && !m.isEmpty()) {
				views.putAll(m);
				// Commits only when the accumulated size is an exact multiple of 5000; views is
				// never cleared, so a record adding several entries can step past the mark and
				// each later commit resends earlier entries.
				if(views.size()%batchSize==0){
					ViewManager.getInstance().commit(viewTpl, views, mapping);
				}
			}
			i++;
		}
		// Commits whatever is left after the last full batch; with no view entries at all, nothing
		// is committed.
		if(!views.isEmpty()){
			ViewManager.getInstance().commit(viewTpl, views, mapping);
		}

		// i counts every key visited, including records that produced no view entries.
		String ret = "process:"+i;
		LogUtil.getAppLog().info("finish build view:"+viewTpl.getFullPath()+ " cost:"+LogUtil.cost());
		return ret;
	}
	
	@Override
	public Map processOne(RawData value, Map mapping){
		Assert.notNull(vrrProcessOne, "Rule engine not initialized");
		if(value==null || value.getValue()==null || value.getValue().toPdx()==null) return null;
		Object key = value.getKey();

		ViewRuleProcessOneMessage msg = new ViewRuleProcessOneMessage();
		msg.setViewBuilder(this);
		msg.setRecKey(key);
		msg.setRecVal(value);
		msg.setRecValue(value.getValue());
		msg.setResultMap(new HashMap());
		msg.setMapping(mapping);
		try
		{
			vrrProcessOne.processOne(msg);
		} catch (Exception e)
		{
			LogUtil.getCoreLog().info("failed to process view record:",e);
			throw e;
		}

		return msg.getResultMap();
	}

}
