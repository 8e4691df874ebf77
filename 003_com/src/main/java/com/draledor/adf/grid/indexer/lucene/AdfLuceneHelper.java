/*
 * Static facade with no state of its own: every public method hands its arguments, unchanged and
 * in the same order, to the same-named static method of the curation indexer's helper and returns
 * that result as is, apart from the File-to-Path step of getMmapPath. Argument checks, defaults
 * and exceptions therefore all come from the delegate, and changing a behaviour here means
 * changing the delegate, which the curation indexer shares.
 */
package com.draledor.adf.grid.indexer.lucene;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SortValue;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollector;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * The grid's Lucene helper: document ids and documents, sort criteria and values, index paths.
 * The work is done by com.draledor.adf.curation.indexer.AdfLuceneHelper, which the curation
 * indexer uses too; only getMmapPath differs, giving a java.nio.file.Path here.
 */
public final class AdfLuceneHelper {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private AdfLuceneHelper() {
	}

	/**
	 * "_RTM/" + the region's full path with "/" turned into "_" + suffix.
	 */
	public static String buildColocatedRegionName(final Region<?, ?> dataRegion, final String suffix) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.buildColocatedRegionName(dataRegion, suffix);
	}

	/**
	 * Region path, key and value are passed as given; any handling of a null value is the
	 * delegate's.
	 */
	public static Document buildDocument(final String regionPath, final String key, final Object value) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.buildDocument(regionPath, key, value);
	}

	public static String bulidId(String regionPath, String key) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.bulidId(regionPath, key);
	}

	public static String buildKeyfromId(Document doc) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.buildKeyfromId(doc);
	}

	/**
	 * includeSpatial and spatialSortOrder pass straight through; this builds the SortValue array,
	 * not the Lucene Sort that constructSortCriteria returns.
	 */
	public static SortValue[] constructQueueSortCriteria(final String path, final String orderBys,
			final boolean includeSpatial, final int spatialSortOrder) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.constructQueueSortCriteria(path, orderBys,
				includeSpatial, spatialSortOrder);
	}

	/**
	 * This overload passes no spatial sort field, so a distance sort can come only from the
	 * four-argument overload below.
	 */
	public static Sort constructSortCriteria(final String path, final String orderBys) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.constructSortCriteria(path, orderBys);
	}

	public static Sort constructSortCriteria(final String path, final String orderBys,
			final SortField spatialSortField, final int spatialSortOrder) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.constructSortCriteria(path, orderBys,
				spatialSortField, spatialSortOrder);
	}

	/**
	 * block is handed on untouched; how pages map onto sample entries is worked out by the
	 * delegate.
	 */
	public static int getFirstSampleIndexByPage(final TopEntriesCollector sample, final int pageNo,
			final int pageSize, final int block) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.getFirstSampleIndexByPage(sample, pageNo,
				pageSize, block);
	}

	public static int getLastSampleIndexByLimit(final TopEntriesCollector sample, final int limit) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.getLastSampleIndexByLimit(sample, limit);
	}

	public static FieldDoc toFieldDoc(final Object[] sortValue) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.toFieldDoc(sortValue);
	}

	public static Object[] parseBytesRef(final Object[] value) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.parseBytesRef(value);
	}

	public static Object[] convertSortValueToString(final Object[] value) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.convertSortValueToString(value);
	}

	/**
	 * workPath/lucene/nodeName/regionPath; null for an empty path.
	 */
	public static Path getMmapPath(final String regionPath) {
		// The conversion happens only after delegating; a null File from the delegate, as for an
		// empty path, becomes a null Path here instead of a NullPointerException.
		return toPath(com.draledor.adf.curation.indexer.AdfLuceneHelper.getMmapPath(regionPath));
	}

	/**
	 * workPath/lucene/nodeName/regionPath/bucketId; null for an empty path.
	 */
	public static Path getMmapPath(final String regionPath, final int bucketId) {
		return toPath(com.draledor.adf.curation.indexer.AdfLuceneHelper.getMmapPath(regionPath, bucketId));
	}

	private static Path toPath(File file) {
		// File.toPath gives the NIO Path of the same pathname; the null check is what lets the
		// empty-path case pass through.
		return file == null ? null : file.toPath();
	}

	/**
	 * Bucket ids that have an index directory under getMmapPath(regionPath), read once per path.
	 */
	public static Set<Integer> getExistingBuckets(final String regionPath) {
		// Returns the delegate's Set object directly, with no copy made here.
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.getExistingBuckets(regionPath);
	}

	public static String keyword(String str) {
		return com.draledor.adf.curation.indexer.AdfLuceneHelper.keyword(str);
	}
}
