package com.draledor.adf.grid.indexer;

import java.io.Serializable;

/**
 * What a client asks of a Lucene query on a path: the query string (free terms search _text_),
 * an extra filter, the order ("field [asc|desc], ..."), how many hits and which page, and the
 * optional spatial, temporal and join parts. Without a filter, only entries whose deleted flag
 * is false or missing match (LuceneQueryProvider).
 */
public class SimpleLuceneParam implements Serializable, Cloneable {

	private static final long serialVersionUID = -6016931806547316727L;

	private String query;
	private String filter;
	private String orderBys;
	/**
	 * Most hits returned. Not set (0), the direct and streaming queries refuse the query and the
	 * paged queries take one block (LuceneParam.getLimit).
	 */
	private int limit;
	/**
	 * Pages are numbered from 1.
	 */
	private int pageNo = 1;
	private int pageSize;
	private String path;

	/**
	 * Where the distance sort goes among the order fields: 0 first, Integer.MAX_VALUE last, -1
	 * not given (first).
	 */
	private int sortOrder = -1;

	private boolean spatialOp;
	private double latitude;
	private double longitude;
	/**
	 * Meters from the point.
	 */
	private double distance;

	private boolean temporalOp;
	/**
	 * True: the single points validAt and asOf; false: the ranges validAtStart-validAtEnd and
	 * asOfStart-asOfEnd.
	 */
	private boolean validAtPointType;
	private long validAt;
	private long asOf;
	private long validAtStart;
	private long validAtEnd;
	private long asOfStart;
	private long asOfEnd;

	private boolean withJoin;
	/**
	 * The right side of the join, a query on another path.
	 */
	private SimpleLuceneParam joinParts;
	/**
	 * Fields equal on both sides, "field" or "leftField=rightField", comma separated.
	 */
	private String joinCondition;
	/**
	 * Skip the cached index matrix of earlier pages.
	 */
	private boolean withoutCache;

	public SimpleLuceneParam() {
	}

	public SimpleLuceneParam(String query, String filter, String orderBys) {
		this.query = query;
		this.filter = filter;
		this.orderBys = orderBys;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(String orderBys) {
		this.orderBys = orderBys;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isSpatialOp() {
		return spatialOp;
	}

	public void setSpatialOp(boolean spatialOp) {
		this.spatialOp = spatialOp;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public boolean isTemporalOp() {
		return temporalOp;
	}

	public void setTemporalOp(boolean temporalOp) {
		this.temporalOp = temporalOp;
	}

	public boolean isValidAtPointType() {
		return validAtPointType;
	}

	public void setValidAtPointType(boolean validAtPointType) {
		this.validAtPointType = validAtPointType;
	}

	public long getValidAt() {
		return validAt;
	}

	public void setValidAt(long validAt) {
		this.validAt = validAt;
	}

	public long getAsOf() {
		return asOf;
	}

	public void setAsOf(long asOf) {
		this.asOf = asOf;
	}

	public long getValidAtStart() {
		return validAtStart;
	}

	public void setValidAtStart(long validAtStart) {
		this.validAtStart = validAtStart;
	}

	public long getValidAtEnd() {
		return validAtEnd;
	}

	public void setValidAtEnd(long validAtEnd) {
		this.validAtEnd = validAtEnd;
	}

	public long getAsOfStart() {
		return asOfStart;
	}

	public void setAsOfStart(long asOfStart) {
		this.asOfStart = asOfStart;
	}

	public long getAsOfEnd() {
		return asOfEnd;
	}

	public void setAsOfEnd(long asOfEnd) {
		this.asOfEnd = asOfEnd;
	}

	public boolean isWithJoin() {
		return withJoin;
	}

	public void setWithJoin(boolean withJoin) {
		this.withJoin = withJoin;
	}

	public SimpleLuceneParam getJoinParts() {
		return joinParts;
	}

	public void setJoinParts(SimpleLuceneParam joinParts) {
		this.joinParts = joinParts;
	}

	public String getJoinCondition() {
		return joinCondition;
	}

	public void setJoinCondition(String joinCondition) {
		this.joinCondition = joinCondition;
	}

	public boolean isWithoutCache() {
		return withoutCache;
	}

	public void setWithoutCache(boolean withoutCache) {
		this.withoutCache = withoutCache;
	}

	/**
	 * A shallow copy: the copy shares the join part with this one.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "SimpleLuceneParam [query=" + query + ", filter=" + filter + ", orderBys=" + orderBys + ", limit=" + limit
				+ ", pageNo=" + pageNo + ", pageSize=" + pageSize + ", path=" + path + ", sortOrder=" + sortOrder
				+ ", spatialOp=" + spatialOp + ", temporalOp=" + temporalOp + ", withJoin=" + withJoin + ", joinCondition="
				+ joinCondition + ", joinParts=" + joinParts + ", withoutCache=" + withoutCache + "]";
	}
}
