/*
 * Collects rows of a join result, each row a TopEntry array, together with a path of strings, and
 * serializes both as a DataSerializable. The addResult and addResults overloads do one of three
 * things: append rows as given, wrap single entries into one-element rows, or join a left and a
 * right row into one.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JoinResults implements DataSerializable {

	private static final long serialVersionUID = 2471643649172864780L;

	private String[] path;

	private ArrayList<TopEntry[]> entries = new ArrayList<TopEntry[]>();

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeStringArray(path, out);
		// toData and fromData must keep the same order, path then entries.
		DataSerializer.writeArrayList(entries, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		this.path = DataSerializer.readStringArray(in);
		this.entries = DataSerializer.readArrayList(in);
	}

	public JoinResults(String... path) {
		this.path = path;
	}

	public void addResult(TopEntry[] entry) {
		entries.add(entry);
	}

	public void addResults(TopEntriesCollector collector) {
		// A null or empty collector adds nothing.
		if (null == collector || collector.size() <= 0) {
			return;
		}

		this.addResult(collector.getEntries());
	}

	public void addResult(List<TopEntry> entries) {
		if (null == entries || entries.isEmpty()) {
			return;
		}

		// Each entry becomes its own row, e.g. a list of three entries gives three rows of length
		// one.
		for (TopEntry entry : entries) {
			addResult(new TopEntry[] { entry });
		}
	}

	public void addResults(List<TopEntry[]> entries) {
		this.entries.addAll(entries);
	}

	public void addResults(TopEntry[] leftEntry, TopEntry[] rightEntry) {
		if (leftEntry == null || rightEntry == null) {
			// When exactly one side is null, the other side's row is added unchanged.
			if (leftEntry == null) {
				addResult(rightEntry);
			} else {
				addResult(leftEntry);
			}
		} else {
			// With both sides present the row holds the left entries followed by the right ones,
			// e.g. lengths 2 and 1 give one row of 3 with the right entry at index 2.
			TopEntry[] mergeEntry = new TopEntry[leftEntry.length + rightEntry.length];			
			for (int i = 0; i < leftEntry.length; i++) {
				mergeEntry[i] = leftEntry[i];
			}
			
			for (int j = 0; j < rightEntry.length; j++) {
				mergeEntry[j + leftEntry.length] = rightEntry[j];
			}
			
			addResult(mergeEntry);
		}
	}
	
	public int size() {
		return this.entries == null ? 0 : entries.size();
	}

	public String[] getPath() {
		return path;
	}

	public void setPath(String[] path) {
		this.path = path;
	}

	public ArrayList<TopEntry[]> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<TopEntry[]> entries) {
		this.entries = entries;
	}
}
