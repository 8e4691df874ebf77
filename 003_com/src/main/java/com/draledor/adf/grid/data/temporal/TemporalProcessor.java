package com.draledor.adf.grid.data.temporal;

import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.temporal.utils.TemporalKeyUtils;
import com.draledor.adf.grid.data.temporal.utils.TemporalValueUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one entity (identity key) of a temporal path held on this member, by region key
 * uuid. Records are ordered by written time (then uuid); at a valid time the last record written
 * up to the as-of time whose valid range holds it decides the value, and a removal record means
 * no value.
 * <p>
 * Each record with a value has one index document: its fields, the temporal fields and _WTE_, the
 * written time of the first later record whose valid range overlaps its own (else for ever).
 */
public class TemporalProcessor {

	private static final Comparator<TemporalEntry> WRITE_ORDER = Comparator
			.comparingLong((TemporalEntry e) -> e.getValue().getKey().getWrittenTime())
			.thenComparing(e -> e.getRKey().getUuid());

	private final Map<String, TemporalEntry> entries = new HashMap<String, TemporalEntry>();

	synchronized void put(TemporalRKey rkey, TemporalValue value) {
		entries.put(rkey.getUuid(), new TemporalEntry(rkey, value));
	}

	synchronized boolean contains(String uuid) {
		return entries.containsKey(uuid);
	}

	/**
	 * Drops the records whose region keys are gone.
	 */
	synchronized void retain(Collection<String> uuids) {
		entries.keySet().retainAll(uuids);
	}

	/**
	 * The record that holds at validAt as known at asOf; null when there is none or it is a
	 * removal.
	 */
	public synchronized TemporalEntry getAsOf(long validAt, long asOf) {
		List<TemporalEntry> list = ordered();
		for (int i = list.size() - 1; i >= 0; i--) {
			TemporalEntry e = list.get(i);
			TemporalKey k = e.getValue().getKey();
			if (k.getWrittenTime() <= asOf && k.getValidFrom() <= validAt && validAt < k.getValidTo()) {
				return e.getValue().getOriginValue() == null ? null : e;
			}
		}
		return null;
	}

	/**
	 * Whether writing the value would change nothing: the last record written for the same valid
	 * range has the same fields (reserved fields aside), or is a removal when the value is one.
	 */
	public synchronized boolean checkExist(TemporalValue value) {
		TemporalKey key = value.getKey();
		List<TemporalEntry> list = ordered();
		for (int i = list.size() - 1; i >= 0; i--) {
			TemporalValue v = list.get(i).getValue();
			if (v.getKey().getValidFrom() == key.getValidFrom() && v.getKey().getValidTo() == key.getValidTo()) {
				return sameFields(v.getOriginValue(), value.getOriginValue());
			}
		}
		return false;
	}

	/**
	 * Every record in written order, to the JSON of its fields (null for a removal).
	 */
	public synchronized Map<TemporalKey, String> getHistoryDump() {
		Map<TemporalKey, String> dump = new LinkedHashMap<TemporalKey, String>();
		for (TemporalEntry e : ordered()) {
			Object origin = e.getValue().getOriginValue();
			dump.put(e.getValue().getKey(),
					origin == null ? null : PdxUtils.toJson(TemporalValueUtils.processNoOriginFiled(origin)));
		}
		return dump;
	}

	/**
	 * The index documents of the records, by Lucene key; null when no record is held.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized Map<String, Map> getDetailedHistory() {
		if (entries.isEmpty()) {
			return null;
		}
		Map<String, Map> docs = new LinkedHashMap<String, Map>();
		List<TemporalEntry> list = ordered();
		for (int i = 0; i < list.size(); i++) {
			TemporalEntry e = list.get(i);
			if (e.getValue().getOriginValue() != null) {
				docs.put(TemporalKeyUtils.toLuceneKey(e.getRKey()), toDocument(e, writtenTimeEnd(list, i)));
			}
		}
		return docs;
	}

	public synchronized int size() {
		return entries.size();
	}

	/**
	 * The index changes a write of the value causes: the documents of every record whose valid
	 * range overlaps the value's are replaced.
	 */
	synchronized TemporalIndexCollection indexChanges(TemporalValue value) {
		TemporalIndexCollection coll = new TemporalIndexCollection();
		List<TemporalEntry> list = ordered();
		for (int i = 0; i < list.size(); i++) {
			TemporalEntry e = list.get(i);
			if (overlaps(e.getValue().getKey(), value.getKey())) {
				String luceneKey = TemporalKeyUtils.toLuceneKey(e.getRKey());
				coll.getToDeleteKeys().add(luceneKey);
				if (e.getValue().getOriginValue() != null) {
					coll.getToAddEntries().put(luceneKey, toDocument(e, writtenTimeEnd(list, i)));
				}
			}
		}
		return coll;
	}

	private List<TemporalEntry> ordered() {
		List<TemporalEntry> list = new ArrayList<TemporalEntry>(entries.values());
		list.sort(WRITE_ORDER);
		return list;
	}

	private static long writtenTimeEnd(List<TemporalEntry> list, int index) {
		TemporalKey key = list.get(index).getValue().getKey();
		for (int i = index + 1; i < list.size(); i++) {
			TemporalKey later = list.get(i).getValue().getKey();
			if (overlaps(key, later)) {
				return later.getWrittenTime();
			}
		}
		return Long.MAX_VALUE;
	}

	private static boolean overlaps(TemporalKey a, TemporalKey b) {
		return a.getValidFrom() < b.getValidTo() && b.getValidFrom() < a.getValidTo();
	}

	private static Map<String, Object> toDocument(TemporalEntry e, long writtenTimeEnd) {
		TemporalKey key = e.getValue().getKey();
		Map<String, Object> doc = PdxUtils.pdxToMap(PdxUtils.getPdxValue(e.getValue().getOriginValue()));
		doc.remove(ReservedFields.TEMPORAL_ORIGIN_VALUE.fieldName());
		doc.put(ReservedFields.TEMPORAL_UUID.fieldName(), key.getUuid());
		doc.put(ReservedFields.TEMPORAL_VALID_FROM.fieldName(), key.getValidFrom());
		doc.put(ReservedFields.TEMPORAL_VALID_TO.fieldName(), key.getValidTo());
		doc.put(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName(), key.getWrittenTime());
		doc.put(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName(), writtenTimeEnd);
		return doc;
	}

	private static boolean sameFields(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return originFields(a).equals(originFields(b));
	}

	private static Map<String, Object> originFields(Object value) {
		Map<String, Object> fields = PdxUtils.pdxToMap(PdxUtils.getPdxValue(value));
		fields.keySet().removeIf(ReservedFields::hasField);
		return fields;
	}
}
