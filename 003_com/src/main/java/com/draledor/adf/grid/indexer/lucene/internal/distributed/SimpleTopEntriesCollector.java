/*
 * Gathers SimpleTopEntry results in arrival order under a name and serializes the name and the
 * list for GemFire. The limit only sets the list's initial capacity; collect adds every entry
 * without checking it.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleTopEntriesCollector implements IndexResultCollector<SimpleTopEntry>, DataSerializable {

	private static final long serialVersionUID = 9019210433447460706L;
	
	private String name;
	private List<SimpleTopEntry> entries;
	
	/**
	 * Leaves name and entries null until fromData fills them; size reports 0 in that state.
	 */
	public SimpleTopEntriesCollector() { 
		
	}
	
	public SimpleTopEntriesCollector(String name, int limit) {
		this.name = name;
		entries = new ArrayList<SimpleTopEntry>(limit);
	}
	
	@Override
	public void collect(SimpleTopEntry entry) {
		entries.add(entry);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int size() {
		List<SimpleTopEntry> entries = getEntries();
		return entries == null ? 0 : entries.size();
	}
	
	public List<SimpleTopEntry> getEntries() {
		return entries;
	}
	
	public void clear() {
		entries.clear();
	}
	
	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(name, out);
		// The list goes through writeObject, and fromData casts whatever readObject returns,
		// unchecked, to List<SimpleTopEntry>.
		DataSerializer.writeObject(entries, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		name = DataSerializer.readString(in);
		entries = (List<SimpleTopEntry>) DataSerializer.readObject(in);
	}

}
