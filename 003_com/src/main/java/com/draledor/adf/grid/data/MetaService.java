package com.draledor.adf.grid.data;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid-wide switches kept in the meta region: the temporal flag of each path and the async-queue
 * processors (under path "*").
 */
public class MetaService {

	private static final String ALL_PATHS = "*";

	public boolean temporalEnabled(String path) {
		Object v = MetaRegionHelper.getInstance().getValue(path, MetaTypes.TEMPORAL);
		return Boolean.TRUE.equals(v);
	}

	public void enableTemporal(String path, boolean enabled) {
		MetaRegionHelper.getInstance().putValue(path, MetaTypes.TEMPORAL, enabled, true);
	}

	/**
	 * False when the processor was never switched on.
	 */
	@SuppressWarnings("unchecked")
	public boolean aqProcessorEnabled(ProcessorTypes type) {
		Map<ProcessorTypes, Boolean> processors = (Map<ProcessorTypes, Boolean>) MetaRegionHelper.getInstance().getValue(ALL_PATHS,
				MetaTypes.AQ_PROCESSOR);
		return processors != null && Boolean.TRUE.equals(processors.get(type));
	}

	@SuppressWarnings("unchecked")
	public synchronized void enableAQProcessor(ProcessorTypes type, boolean enabled) {
		HashMap<ProcessorTypes, Boolean> processors = (HashMap<ProcessorTypes, Boolean>) MetaRegionHelper.getInstance().getValue(ALL_PATHS,
				MetaTypes.AQ_PROCESSOR);
		AQProcessors changed = new AQProcessors();
		if (processors != null) {
			changed.putAll(processors);
		}
		changed.put(type, enabled);
		MetaRegionHelper.getInstance().putValue(ALL_PATHS, MetaTypes.AQ_PROCESSOR, changed, true);
		LogUtil.getCoreLog().info("AQ processor {} enabled:{}", type, enabled);
	}

	/**
	 * Logs the meta values this member holds once paths are loaded.
	 */
	public void afterDataStoreStarted() {
		for (MetaTypes type : MetaTypes.values()) {
			LogUtil.getCoreLog().info("Meta values of {}: {}", type, MetaRegionHelper.getInstance().getCachedValues(type));
		}
	}

	/**
	 * The processor switches as stored in the meta region. It writes the enum names itself: with
	 * PDX read-serialized, a plain HashMap would come back in other members with PdxInstanceEnum
	 * keys, which get(ProcessorTypes) never finds.
	 */
	public static class AQProcessors extends HashMap<ProcessorTypes, Boolean> implements DataSerializable {

		private static final long serialVersionUID = -6165458120466357096L;

		@Override
		public void toData(DataOutput out) throws IOException {
			out.writeInt(size());
			for (Map.Entry<ProcessorTypes, Boolean> e : entrySet()) {
				out.writeUTF(e.getKey().name());
				out.writeBoolean(Boolean.TRUE.equals(e.getValue()));
			}
		}

		@Override
		public void fromData(DataInput in) throws IOException, ClassNotFoundException {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				put(ProcessorTypes.valueOf(in.readUTF()), in.readBoolean());
			}
		}
	}
}
