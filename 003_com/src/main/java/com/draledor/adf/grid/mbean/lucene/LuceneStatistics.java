/*
 * Defines a GemFire statistics type with long counters for Lucene index activity and keeps one
 * atomic Statistics instance per object. The type and the numeric id of each counter are resolved
 * once in the static initializer, and instance methods then read, add to or set counters by id.
 * The endWrite, endRead, endRemove, endUpdate and endCommit methods combine several updates for
 * one finished operation. They take start and end times such as those from getStatTime.
 */
package com.draledor.adf.grid.mbean.lucene;

import com.gemstone.gemfire.StatisticDescriptor;
import com.gemstone.gemfire.Statistics;
import com.gemstone.gemfire.StatisticsFactory;
import com.gemstone.gemfire.StatisticsType;
import com.gemstone.gemfire.StatisticsTypeFactory;
import com.gemstone.gemfire.internal.NanoTimer;
import com.gemstone.gemfire.internal.StatisticsTypeFactoryImpl;

/**
 * Publishes Lucene indexer statistics to GemFire.
 */
public class LuceneStatistics {

	/**
	 * Shared by all instances and built once when the class loads, so every instance reports under
	 * the same type name and counter layout.
	 */
	private static final StatisticsType type;
	private final Statistics stats;

	/**
	 * Ids are looked up by counter name rather than by array position, so reordering the
	 * descriptor array does not change which counter each id refers to.
	 */
	private static final int totalCountId;
	private static final int writesId;
	private static final int writeTimeId;
	private static final int readsId;
	private static final int readTimeId;
	private static final int removesId;
	private static final int removeTimeId;
	private static final int updatesId;
	private static final int updateTimeId;
	private static final int unhandledsId;
	private static final int commitsId;
	private static final int commitNumRamId;
	private static final int commitTimeId;

	/**
	 * Returns the current time in nanoseconds.
	 */
	public long getStatTime() {
		// Intended as the start and end arguments to the end methods, so elapsed values are
		// nanosecond differences.
		return NanoTimer.getTime();

	}

	static {
		String statName = "LuceneIndexerStatistics";
		String statDescription = "Statistics about a LuceneIndexer used description";

		final String totalCountDesc = "The entry count  of LuceneIndexer ";
		final String totalSizeDesc = "The total size of LuceneIndexer ";
		final String writesDesc = "A write is done every time an entry is created to lucene or every time its value is modified to lucene.";
		final String writeTimeDesc = "The total amount of time spent writing to lucene";
		final String readsDesc = "The total number of entries that have been read from lucene";
		final String readTimeDesc = "The total amount of time spent reading from lucene";
		final String removesDesc = "The total number of entries that have been removed from lucene";
		final String removeTimeDesc = "The total amount of time spent removing from lucene";
		final String updatesDesc = "The total number of entries that have been updated to lucene";
		final String updateTimeDesc = "The total amount of time spent updating to lucene";
		final String unhandledsDesc = "Unhandled async queue operation on luceneIndexer";
		final String commitsDesc = "The total number of commit";
		final String commitNumRamDesc = "The total number of documents currently buffered in RAM";
		final String commitTimeDesc = "The total amount of time spent commit to lucene";

		// Uses the process-wide singleton type factory, and the type is created only here in the
		// static initializer.
		StatisticsTypeFactory f = StatisticsTypeFactoryImpl.singleton();

		// Each descriptor's name is the key later passed to nameToId, so renaming a counter means
		// renaming it in both places.
		type = f.createType(
				statName,
				statDescription,
				new StatisticDescriptor[] {
						f.createLongCounter("totalCount", totalCountDesc,
								"operations"),
						f.createLongCounter("totalSize", totalSizeDesc,
								"operations"),
						f.createLongCounter("writes", writesDesc, "operations"),
						f.createLongCounter("writeTime", writeTimeDesc,
								"nanoseconds"),
						f.createLongCounter("reads", readsDesc, "operations"),
						f.createLongCounter("readTime", readTimeDesc,
								"nanoseconds"),
						f.createLongCounter("removes", removesDesc,
								"operations"),
						f.createLongCounter("removeTime", removeTimeDesc,
								"nanoseconds"),

						f.createLongCounter("updates", updatesDesc, "operations"),
						f.createLongCounter("updateTime", updateTimeDesc,
								"nanoseconds"),

						f.createLongCounter("unhandleds", unhandledsDesc,
								"operations"),
						f.createLongCounter("commits", commitsDesc, "operations"),
						f.createLongCounter("commitNumRam", commitNumRamDesc,
								"operations"),
						f.createLongCounter("commitTime", commitTimeDesc,
								"operations"), });

		// Initialize id fields
		totalCountId = type.nameToId("totalCount");
		writesId = type.nameToId("writes");
		writeTimeId = type.nameToId("writeTime");
		readsId = type.nameToId("reads");
		readTimeId = type.nameToId("readTime");
		removesId = type.nameToId("removes");
		removeTimeId = type.nameToId("removeTime");
		updatesId = type.nameToId("updates");
		updateTimeId = type.nameToId("updateTime");
		unhandledsId = type.nameToId("unhandleds");
		commitsId = type.nameToId("commits");
		commitNumRamId = type.nameToId("commitNumRam");
		commitTimeId = type.nameToId("commitTime");
	}

	/**
	 * Constructor.
	 * 
	 * @param f
	 *            The <code>StatisticsFactory</code> which creates the
	 *            <code>Statistics</code> instance
	 * @param name
	 *            The name of the <code>LuceneIndexerStatistics</code>
	 */
	public LuceneStatistics(StatisticsFactory f, String name) {
		// Creates an atomic statistics instance so increments from concurrent threads are not
		// lost. The name distinguishes this instance among others of the same type, such as one
		// per region path.
		stats = f.createAtomicStatistics(type, name);
	}

	/**
	 * Returns the current value of the "totalCount" stat.
	 */
	public Long getTotalCount() {
		return stats.getLong(totalCountId);
	}

	public void incTotalCount(long delta) {
		stats.incLong(totalCountId, delta);
	}

	/**
	 * Overwrites the count, unlike incTotalCount, which adds a delta; a negative delta lowers the
	 * counter.
	 */
	public void setTotalCount(long count) {
		stats.setLong(totalCountId, count);
	}

	public Long getWrites() {
		return stats.getLong(writesId);
	}

	public void incWrites(long delta) {
		stats.incLong(writesId, delta);
	}

	public Long getWriteTime() {
		return stats.getLong(writeTimeId);
	}

	public void incWriteTime(long delta) {
		stats.incLong(writeTimeId, delta);
	}

	/**
	 * A finished write adds one to totalCount and one to writes, plus the elapsed time; for
	 * example, endWrite(1000, 1750) raises writeTime by 750.
	 */
	public void endWrite(long start, long end) {
		incTotalCount(1);
		incWrites(1);
		incWriteTime(end - start);
	}

	public Long getReads() {
		return stats.getLong(readsId);
	}

	public void incReads(long delta) {
		stats.incLong(readsId, delta);
	}

	public Long getReadTime() {
		return stats.getLong(readTimeId);
	}

	public void incReadTime(long delta) {
		stats.incLong(readTimeId, delta);
	}

	/**
	 * Reads leave totalCount unchanged; only reads and readTime move.
	 */
	public void endRead(long start, long end) {
		incReads(1);
		incReadTime(end - start);
	}

	public Long getRemoves() {
		return stats.getLong(removesId);
	}

	public void incRemoves(long delta) {
		stats.incLong(removesId, delta);
	}

	public Long getRemoveTime() {
		return stats.getLong(removeTimeId);
	}

	public void incRemoveTime(long delta) {
		stats.incLong(removeTimeId, delta);
	}

	/**
	 * Mirror of endWrite: one removal lowers totalCount by one, so totalCount tracks writes minus
	 * removes as long as both go through these methods.
	 */
	public void endRemove(long start, long end) {
		incRemoves(1);
		incTotalCount(-1);
		incRemoveTime(end - start);
	}

	public Long getUnhandleds() {
		return stats.getLong(unhandledsId);
	}

	public void incUnhandleds(long delta) {
		stats.incLong(unhandledsId, delta);
	}

	public Long getCommits() {
		return stats.getLong(commitsId);
	}

	public void incCommits(long delta) {
		stats.incLong(commitsId, delta);

	}

	public Long getCommitNumRam() {
		return stats.getLong(commitNumRamId);
	}

	public void incCommitNumRam(long delta) {
		stats.incLong(commitNumRamId, delta);
	}

	public Long getCommitTime() {
		return stats.getLong(commitTimeId);
	}

	public void incCommitTime(long delta) {
		stats.incLong(commitTimeId, delta);
	}

	public Long getUpdates() {
		return stats.getLong(updatesId);
	}

	public void incUpdates(long delta) {
		stats.incLong(updatesId, delta);
	}

	public Long getUpdateTime() {
		return stats.getLong(updateTimeId);
	}

	public void incUpdateTime(long delta) {
		stats.incLong(updateTimeId, delta);

	}

	/**
	 * Updates, like reads, do not change totalCount.
	 */
	public void endUpdate(long start, long end) {
		incUpdates(1);
		incUpdateTime(end - start);
	}

	/**
	 * Adds numRam to commitNumRam on every commit, so the counter accumulates across commits; for
	 * example, two commits with numRam 5 and 3 raise it by 8.
	 */
	public void endCommit(long start, long end, long numRam) {
		incCommitTime(end - start);
		incCommits(1);
		incCommitNumRam(numRam);
	}


}
