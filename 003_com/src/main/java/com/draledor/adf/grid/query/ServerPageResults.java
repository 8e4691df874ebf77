package com.draledor.adf.grid.query;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged Lucene query: the keys of its entries in order with their sort values, the
 * paths they come from and the count of all hits. A joined query gives one key per path for each
 * row.
 */
public class ServerPageResults implements DataSerializable {

	private static final long serialVersionUID = -5470497294637010151L;

	private long totalCount;
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * String keys, or String[] rows of a join.
	 */
	private ArrayList<Object> keys = new ArrayList<Object>();
	private ArrayList<Object> sortValues = new ArrayList<Object>();

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public void setPaths(List<String> paths) {
		this.paths = new ArrayList<String>(paths);
	}

	public void addKey(String key, Object[] sortValue) {
		keys.add(key);
		sortValues.add(sortValue);
	}

	/**
	 * One row of a join: the key in each path and the sort values there.
	 */
	public void addKey(String[] key, Object[] sortValue) {
		keys.add(key);
		sortValues.add(sortValue);
	}

	public List<Object> getKeys() {
		return keys;
	}

	/**
	 * Appends the rows of another part of the same query; every part counts all hits, so the
	 * largest count is kept.
	 */
	public void addResult(ServerPageResults other) {
		keys.addAll(other.keys);
		sortValues.addAll(other.sortValues);
		if (paths.isEmpty()) {
			paths.addAll(other.paths);
		}
		totalCount = Math.max(totalCount, other.totalCount);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writePrimitiveLong(totalCount, out);
		DataSerializer.writeArrayList(paths, out);
		DataSerializer.writeArrayList(keys, out);
		DataSerializer.writeArrayList(sortValues, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		totalCount = DataSerializer.readPrimitiveLong(in);
		paths = DataSerializer.readArrayList(in);
		keys = DataSerializer.readArrayList(in);
		sortValues = DataSerializer.readArrayList(in);
	}
}
