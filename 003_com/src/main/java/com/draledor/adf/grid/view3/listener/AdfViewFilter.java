/*
 * Handles a batch of asynchronous cache events and pushes the changes into the views built from
 * the changed region. For a partitioned region it finds the views fed by the region's path,
 * snapshots each event as TriggerData, then, view by view, loads the shared execution context with
 * raw path, meta and selected data. Views whose main path is this region run create, update and
 * delete passes; other views forward the data as sub-path updates. The context is cleared before
 * the loop and after each view, so each view starts empty.
 */
package com.draledor.adf.grid.view3.listener;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilter;
import com.draledor.adf.grid.support.listener.filter.IAsyncEventFilter;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.api.IViewMetaProvider;
import com.draledor.adf.grid.view.domain.ViewExecutionData;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view3.exec.ViewExecParams;
import com.draledor.adf.grid.view3.exec.ViewExecutionContext;
import com.draledor.adf.grid.view3.exec.ViewExecutionEngine;
import com.draledor.adf.grid.view3.exec.ViewRuleExecHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@AsyncEventFilter
public class AdfViewFilter implements IAsyncEventFilter
{
	@Autowired
	private IViewMetaProvider metaProvider;

	@Override
	public boolean processEvents(List<AsyncEvent> events)
	{
		LogUtil.getCoreLog().info("begin----adf view filter process event,size:{}", events.size());
		if (events == null || events.isEmpty())
		{
			// An empty batch needs no work; like every other exit here, this returns true.
			return true;
		}
		AsyncEvent firstEvent = events.get(0);

		long startTime = System.currentTimeMillis();

		// All events are treated as coming from the first event's region; a non-partitioned region
		// skips the view work but is still timed and logged.
		if (PartitionRegionHelper.isPartitionedRegion(firstEvent.getRegion()))
		{
			String path = firstEvent.getRegion().getFullPath();
			List<ViewMeta> viewMetas = metaProvider.listViewMetas(path);

			if (viewMetas == null || viewMetas.isEmpty())
			{
				return true;
			}
			List<TriggerData> allData = new ArrayList<TriggerData>();
			for (AsyncEvent asyncEvent : events)
			{
				// Old values come from the ADF callback argument, not from the event, and are
				// snapshotted once so each view reuses the same list.
				Object oldValue = ADFCallbakParam.getADFCallbakParam(asyncEvent.getCallbackArgument()).getOldValue();
				allData.add(new TriggerData(asyncEvent.getKey(), asyncEvent.getDeserializedValue(), oldValue, asyncEvent
				        .getOperation()));

			}
			ViewExecutionContext context = ViewExecutionContext.currentContext();
			context.clear();
			for (ViewMeta meta : viewMetas)
			{
				if (null == meta)
				{
					LogUtil.getCoreLog().warn("Got a null viewmeta for {}. Maybe some master data is corrupted.", path);
					continue;
				}
				context.setRawPath(path);
				context.setViewMeta(meta);
				filterTriggerData(context, allData);

				// A view whose main path equals this region's path treats the events as main data;
				// any other match means the region feeds a sub part of the view.
				if (meta.getMainPath().equals(path))
				{
					processForMain();
				}
				else
				{
					processForSub();
				}

				context.clear();
			}

		}
		PerfStatManager.record("view3 AdfViewFilter", "processEvents", startTime);
		LogUtil.getCoreLog().info("end----adf view filter begion process event,size:{}", events.size());
		return true;
	}

	private void filterTriggerData(ViewExecutionContext context, List<TriggerData> allData)
	{
		long startTime = System.currentTimeMillis();
		// Interesting columns depend on both the view and the raw path. With none, every event is
		// added; with some, only updates go through isTrigger, while creates and destroys are
		// always added.
		String[] interestingFields = metaProvider.getInterestingColumns(context.getViewMeta().getViewPath(),
		        context.getRawPath());
		if (interestingFields != null && interestingFields.length > 0)
		{
			for (TriggerData data : allData)
			{
				if (Operation.UPDATE.equals(data.op))
				{
					if (isTrigger(data, interestingFields))
					{
						context.addData(data.key, data.value, data.oldValue);
					}
				}
				else
				{
					context.addData(data.key, data.value, data.oldValue);
				}
			}
		}
		else
		{
			for (TriggerData data : allData)
			{
				context.addData(data.key, data.value, data.oldValue);
			}
		}
		PerfStatManager.record("view3 AdfViewFilter", "filterTriggerData", startTime);
	}

	private boolean isTrigger(TriggerData data, String[] interestingFields)
	{
		return true;
	}

	/**
	 * 子分区处理方法
	 */
	private void processForSub()
	{
		long startTime = System.currentTimeMillis();
		ViewExecutionContext context = ViewExecutionContext.currentContext();
		List<ViewExecutionData> lstVed = context.getDataList();
		if (lstVed == null || lstVed.isEmpty())
		{
			return;
		}

		// Called with no arguments once the data list is known to be non-empty; the context still
		// holds this view's meta and data at this point.
		ViewRuleExecHelper.sendSubUpdDataToViewServers();
		PerfStatManager.record("view3 AdfViewFilter", "processForSub", startTime);
	}

	/**
	 * 主分区处理方法
	 */
	private void processForMain()
	{
		long startTime = System.currentTimeMillis();
		ViewExecutionContext context = ViewExecutionContext.currentContext();
		List<ViewExecutionData> lstVed = context.getDataList();
		if (lstVed == null || lstVed.isEmpty())
		{
			return;
		}

		// splitDataAsCUD fills these four lists from lstVed; the counts are logged before any pass
		// runs.
		List<ViewExecutionData> lstVedC = new ArrayList<ViewExecutionData>();
		List<ViewExecutionData> lstVedU = new ArrayList<ViewExecutionData>();
		List<ViewExecutionData> lstVedD = new ArrayList<ViewExecutionData>();
		List<ViewExecutionData> lstFixOdr = new ArrayList<ViewExecutionData>();
		ViewRuleExecHelper.splitDataAsCUD(lstVed, lstVedC, lstVedU, lstVedD, lstFixOdr);

		int cnt = lstVed.size();
		int cntC = lstVedC.size();
		int cntU = lstVedU.size();
		int cntD = lstVedD.size();
		int cntFix = lstFixOdr.size();

		LogUtil.getCoreLog().info("prepare data list count={} -> C={},U={},D={},FixOdr={}", cnt, cntC, cntU, cntD,
		        cntFix);

		// Batch passes run in the fixed order create, update, delete; fix-order records follow one
		// at a time in list order, each with its own mode. For example C=2, U=1, D=0, FixOdr=2
		// gives a create batch, an update batch, then two single-record runs.
		if (cntC > 0)
		{
			processForMainC(context, lstVedC);
		}
		if (cntU > 0)
		{
			processForMainU(context, lstVedU);
		}
		if (cntD > 0)
		{
			processForMainD(context, lstVedD);
		}
		if (cntFix > 0)
		{
			for (ViewExecutionData ved : lstFixOdr)
			{
				List<ViewExecutionData> lstF = new ArrayList<ViewExecutionData>();
				lstF.add(ved);
				// A fix-order record whose mode is none of C, U or D is passed over.
				if ("C".equals(ved.getMode()))
				{
					processForMainC(context, lstF);
				}
				else if ("U".equals(ved.getMode()))
				{
					processForMainU(context, lstF);
				}
				else if ("D".equals(ved.getMode()))
				{
					processForMainD(context, lstF);
				}
			}
		}
		PerfStatManager.record("view3 AdfViewFilter", "processForMain", startTime);
	}

	private void processForMainD(ViewExecutionContext context, List<ViewExecutionData> lstVedD)
	{
		context.setDataList(lstVedD);
		context.setMode("D");
		// Deletes go through buildVep and drl_removeViewDataByMainData rather than the execution
		// engine.
		ViewRuleExecHelper.drl_removeViewDataByMainData(context.buildVep());
	}

	private void processForMainC(ViewExecutionContext context, List<ViewExecutionData> lstVedC)
	{
		context.setDataList(lstVedC);
		context.setMode("C");
		// The data list and mode are placed on the context before excute, which is called with no
		// arguments.
		ViewExecutionEngine.getInstance().excute();
	}

	private void processForMainU(ViewExecutionContext context, List<ViewExecutionData> lstVedU)
	{
		context.setDataList(lstVedU);
		// The first pass runs in mode "UP" with callbacks skipped, the flag reset straight after;
		// its results return in the params work area under lst4Data, rerun in mode "U", and
		// lst4Cond.
		context.setMode("UP");
		context.setSkipCallback(true);
		ViewExecutionEngine.getInstance().excute();
		context.setSkipCallback(false);
		ViewExecParams vep = context.getVep();
		@SuppressWarnings("unchecked")
		List<ViewExecutionData> lst4Data = (List<ViewExecutionData>) vep.getWa().get("lst4Data");
		@SuppressWarnings("unchecked")
		List<ViewExecutionData> lst4Cond = (List<ViewExecutionData>) vep.getWa().get("lst4Cond");

		LogUtil.getCoreLog().info("lst4Data count={}, lst4Cond count={}",
														 (lst4Data == null ? "null" : lst4Data.size()),
														 (lst4Cond == null) ? "null" : lst4Cond.size());

		if (lst4Data != null && !lst4Data.isEmpty())
		{
			context.setDataList(lst4Data);
			context.setMode("U");
			ViewExecutionEngine.getInstance().excute();
		}
		if (lst4Cond != null && !lst4Cond.isEmpty())
		{ // 更新变c的改成新增一条记录
			processForMainC(context, lst4Cond);
		}
	}

	/**
	 * Inner class holding one event's key, new value, old value and operation, captured once per
	 * batch.
	 */
	class TriggerData
	{

		public TriggerData(Object key, Object value, Object oldValue, Operation op)
		{
			this.key = key;
			this.value = value;
			this.oldValue = oldValue;
			this.op = op;
		}

		Object key;
		Object value;
		Object oldValue;
		Operation op;
	}
}
