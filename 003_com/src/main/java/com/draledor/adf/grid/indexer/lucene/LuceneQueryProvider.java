package com.draledor.adf.grid.indexer.lucene;

import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.data.DataServiceFactory;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.api.IViewManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.LatLonDocValuesField;
import org.apache.lucene.document.LatLonPoint;
import org.apache.lucene.document.LongRangeField;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.queryparser.flexible.standard.config.PointsConfig;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * Query provider, build user's query to Lucene query.
 *
 *
 */
public class LuceneQueryProvider {
	
	private static ThreadLocal<StandardQueryParser> parser;
	
	// static building thread local.
	static {
		// Each thread gets its own parser, because StandardQueryParser keeps mutable configuration
		// and is not shared across threads here.
		parser = new ThreadLocal<StandardQueryParser>(){

			@Override
			protected StandardQueryParser initialValue() {
				StandardQueryParser parser = new StandardQueryParser(AdfAnalyzerFactory.createAdfAnalyzer());
			    parser.setAllowLeadingWildcard(true);
		        return parser;
			}
		};
		
	}

	/**
	 * The numeric fields the parser reads as points, so that a range such as price:[1 TO 5]
	 * matches the point-indexed values: the fixed fields, and the fields the version of the path
	 * defines when the query runs in a function on the path's region.
	 */
	private static Map<String, PointsConfig> pointsConfig() {
		Map<String, PointsConfig> pointsConfigMap = new HashMap<String, PointsConfig>();
		addPointsConfig(pointsConfigMap, AdfFieldHelper.listFields());
		FunctionContext context = ADFServiceContext.getFunctionContext();
		if (context instanceof RegionFunctionContext) {
			String path = ((RegionFunctionContext) context).getDataSet().getFullPath();
			addPointsConfig(pointsConfigMap, DataServiceFactory.createVersionService().getFieldDefs(path));
		}
		return pointsConfigMap;
	}

	private static void addPointsConfig(Map<String, PointsConfig> pointsConfigMap, AdfField[] fields) {
	    if (fields != null && fields.length > 0) {
	    	// Only FLOAT, DOUBLE, INTEGER and LONG fields get a PointsConfig; without one, a range on
	    	// a numeric field is parsed as a term range and does not match point-indexed values.
	    	Arrays.stream(fields).forEach(field->{
	    		switch(field.getFieldType()) {
	    		case FLOAT:
	    			pointsConfigMap.put(field.getName(), new PointsConfig(new DecimalFormat(), Float.class));
	    			break;
	    		case DOUBLE:
	    			pointsConfigMap.put(field.getName(), new PointsConfig(new DecimalFormat(), Double.class));
	    			break;
	    		case INTEGER:
	    			pointsConfigMap.put(field.getName(), new PointsConfig(new DecimalFormat(), Integer.class));
	    			break;
	    		case LONG:
	    			pointsConfigMap.put(field.getName(), new PointsConfig(new DecimalFormat(), Long.class));
	    			break;
	    		default:
	    			
	    		}
	    		
	    	});
	    }
	}
	
	/**
	 * Sort on spatial latitude and longitude.
	 *
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public static SortField makeSpatialSort(double latitude, double longitude) {
		SortField spatialSortField = LatLonDocValuesField.newDistanceSort("_location_", latitude, longitude);
		return spatialSortField;
	}
	
	/**
	 * Generate spatial query filter.
	 *
	 * @param latitude
	 * @param longitude
	 * @param distance
	 * @return
	 */
	public static Query makeSpatialFilter(double latitude, double longitude, double distance) {
		// Distance is in meters, as LatLonPoint expects. The field name must match the one used
		// for makeSpatialSort.
		Query filter = LatLonPoint.newDistanceQuery("_location_", latitude, longitude, distance);
		return filter;
	}
	
	/**
	 * Makes temporal filter for valid at point and asof point. Internally it's a range query.
	 *
	 * @param validAt
	 * @param asOf
	 * @return
	 */
	public static Query makeTemporalFilter(long validAt, long asOf) {
		// A point query is a degenerate range: validAt=5, asOf=9 gives the box [5,9]..[5,9].
		return makeTemporalFilter(validAt, validAt, asOf, asOf);
	}
	
	/**
	 * Makes temporal filter for ranged validAt and asOf. It's real ranged query.
	 *
	 * @param validAtStart
	 * @param validAtEnd
	 * @param asOfStart
	 * @param asOfEnd
	 * @return
	 */
	public static Query makeTemporalFilter(long validAtStart, long validAtEnd, long asOfStart, long asOfEnd) {
		// Dimension 0 is validAt and dimension 1 is asOf; the min and max arrays must keep this
		// same order as the indexed "_temporal_" field.
		Query filter = LongRangeField.newIntersectsQuery("_temporal_", new long[] { validAtStart, asOfStart }, new long[]{validAtEnd, asOfEnd});
		return filter;
	}
	
	/**
	 * 
	 * @param qryStr
	 * @return
	 */
	public static Query getQuery(String qryStr) throws QueryNodeException {
		return getQuery(qryStr, null, null);
	}
	
	/**
	 * Make query with user string around.
	 *
	 * @param qryStr
	 * @return
	 */
	public static Query getQuery(String qryStr, String userfilter, java.util.List<Query> moreFilters) throws QueryNodeException {
		Query rawQuery;
		try {
			// Free terms without a field prefix search "_text_". On a parse error of the user
			// string the error is logged and null is returned instead of throwing.
			parser.get().setPointsConfigMap(pointsConfig());
			rawQuery = parser.get().parse(qryStr, "_text_");
		} catch (QueryNodeException e) {
			LogUtil.getCoreLog().error(e);
			return null;
		}
		
		// With no user filter given, records are restricted to those whose deleted flag is false
		// or absent.
		if (StringUtils.isEmpty(userfilter)) {
			userfilter = getDefaultFilter();
		}

		// Unlike the user query, a parse error in the filter string is thrown to the caller. An
		// empty default field means the filter must name its fields.
		Query filterQuery = parser.get().parse(userfilter, "");
		// Filters use FILTER so they restrict hits without changing scores, and only the raw query
		// contributes to relevance.
		if (moreFilters == null || moreFilters.size() <= 0) {
			BooleanQuery finalQuery = new BooleanQuery.Builder()
											.add(filterQuery, BooleanClause.Occur.FILTER)
											.add(rawQuery, BooleanClause.Occur.MUST).build();
			return finalQuery;
		} else {
			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			builder.add(filterQuery, BooleanClause.Occur.FILTER);
			for (Query moreFilter : moreFilters) {
				builder.add(moreFilter, BooleanClause.Occur.FILTER);
			}
			BooleanQuery finalQuery = builder.add(rawQuery, BooleanClause.Occur.MUST).build();
			return finalQuery;
		}
	}
	
	/**
	 * Build query filters for specified query & region path.
	 *
	 * @param path
	 * @param param
	 * @return
	 */
	public static List<Query> buildQueryFilters(String path, SimpleLuceneParam param) {
		// The list is empty rather than null when the param asks for neither spatial nor temporal
		// filtering. The path argument is not used.
		List<Query> filters = new ArrayList<>();
		
		Query filter = buildSpatialFilter(param);
		if (filter != null) {
			filters.add(filter);
		}
		
		filter = buildTemporalFilter(param);
		if (filter != null) {
			filters.add(filter);
		}
		
		return filters;
	}
	
	/**
	 * Build sort criteria for specified query & region path.
	 *
	 * @param path
	 * @param param
	 * @return
	 */
	public static Sort buildQuerySort(String path, SimpleLuceneParam param) {
		Sort sort = null;
		SortField spatialSortField = null;
		if (param.isSpatialOp()) {
			spatialSortField = makeSpatialSort(param.getLatitude(), param.getLongitude());
		}
		
		int sortOrder = param.getSortOrder();
		if(spatialSortField == null) {
			sort = AdfLuceneHelper.constructSortCriteria(path, param.getOrderBys());
		} else {
			sort = AdfLuceneHelper.constructSortCriteria(path,
					param.getOrderBys(),
					spatialSortField,
					sortOrder == -1?0:sortOrder);
		}
		return sort;
	}
	
	/**
	 * Build spatial filter
	 *
	 * @param param
	 * @return
	 */
	public static Query buildSpatialFilter(SimpleLuceneParam param) {
		Query spatialFilter = null;
		if (param.isSpatialOp()) {
			double latitude = param.getLatitude();
			double longitude = param.getLongitude();
			double distance = param.getDistance();
			
			spatialFilter = makeSpatialFilter(latitude, longitude , distance);
		}
		return spatialFilter;
	}
	
	/**
	 * Build temporal filter.
	 *
	 * @param param
	 * @return
	 */
	public static Query buildTemporalFilter(SimpleLuceneParam param) {
		Query filter = null;
		if (param.isTemporalOp()) {
			long validAt = param.getValidAt();
			long asOf = param.getAsOf();
			long validAtStart = param.getValidAtStart();
			long validAtEnd = param.getValidAtEnd();
			long asOfStart = param.getAsOfStart();
			long asOfEnd = param.getAsOfEnd();
			boolean validAtPointType = param.isValidAtPointType();
			// Point type uses validAt and asOf only; otherwise the four range bounds are used and
			// the point values are ignored.
			if (validAtPointType) {
				filter = makeTemporalFilter(validAt, asOf);
			} else {
				filter = makeTemporalFilter(validAtStart, validAtEnd, asOfStart, asOfEnd);
			}
		}
		return filter;
	}
	
	@Deprecated()
	public static List<Query> buildAuthenticationFilters(String path) {
		List<Query> filterList = new ArrayList<>();
		// Returns an empty list when authentication is disabled or the parse fails; parse errors
		// are logged, not thrown.
		boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
		if (needAuth) {
			Query rowFilter = null;
			try {
				rowFilter = buildAuthenticationFilter_row(path);
			} catch (QueryNodeException e) {
				LogUtil.getCoreLog().error("build Authentication filter for row error : {}", e);
			}
			if (rowFilter != null) {
				filterList.add(rowFilter);
			}
		}
		return filterList;
	}

	/**
	 * Build row authentication filter for a region path. Delegate to IViewManager.
	 *
	 * @param path
	 * @return
	 */
	private static Query buildAuthenticationFilter_row(String path) throws QueryNodeException {
		Query rowFilter = null;
		IViewManager viewManager = ADFContext.getBean(IViewManager.class);
		String filterStr = viewManager.authenticateForRowData(path);
		// A blank filter string from the view manager means no row restriction, and null is
		// returned.
		if (StringUtils.isNotBlank(filterStr)) {
			rowFilter = parser.get().parse(filterStr, "");
		}
		return rowFilter;
	}
	
	public static String getDefaultFilter() {
		// Produces the query string "deleted is false OR deleted field missing", so records
		// written without the flag still match.
		return QueryHelper.buildCriteria(ReservedFields.DELETED_FLAG.fieldName()).is(false)
				.or(QueryHelper.buildCriteria(ReservedFields.DELETED_FLAG.fieldName()).missingFiled())
				.toQueryString();
	}
}
