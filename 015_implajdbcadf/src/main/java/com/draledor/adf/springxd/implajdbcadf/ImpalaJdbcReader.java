/*
 * Spring Batch item reader that runs one SQL query and returns its rows one at a time as
 * JsonObjects. Before the step, connect gets a connection from the injected ImpalaDriverManager,
 * adds a date range to the query for delta loads, and executes it, keeping the result set in a
 * field. Each read advances that shared cursor and maps the current row. After the step, dispose
 * closes the result set, statement and connection, so read works only between the two.
 */
package com.draledor.adf.springxd.implajdbcadf;

import com.draledor.adf.client.api.JsonObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.annotation.AfterStep;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ParseException;
import org.springframework.batch.item.UnexpectedInputException;
import org.springframework.batch.item.database.Order;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

public class ImpalaJdbcReader implements ItemReader<JsonObject>, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(ImpalaJdbcReader.class);
	
	/**
	 * Must be injected before the step starts, since connect uses it without a check.
	 */
	private ImpalaDriverManager impalaDriverManager = null;
	private Connection  connection = null;
	private ResultSet rs = null;
	private Statement stmt = null;
	/**
	 * Passed to the mapper and then incremented, so the first row is number 0.
	 */
	private int  rowNum = 0;
	private RowMapper<JsonObject> rowMapper  = new AdfRowMapper();
	private String sql = null;
	private String fromDate = null;
	private String toDate = null;
	private String sortKey = null;
	private String loadType = null;
	private String deltaKey = null;
	private int pageSize = 1000;
	private int fetchSize = -1;	
	
	
	@Override
	public void afterPropertiesSet() throws Exception {
	}

	@BeforeStep
	public void connect() throws SQLException {
		setConnection(getImpalaDriverManager().getConnection());
		Assert.notNull(getConnection());		
		stmt = getConnection().createStatement();
		
		//Delta Query Support
		//appends the date range as further conditions, so the SQL must already have a where clause
		if(getLoadType() != null && "delta".equalsIgnoreCase(getLoadType())){
			// A trailing semicolon is removed so the appended conditions stay inside the
			// statement; the text is trimmed in both cases.
			sql = sql.trim().endsWith(";") ? sql.trim().substring(0, sql.trim().length()-1) :  sql.trim();			
			// For example, with sql "select * from t where a=1", deltaKey "updated", fromDate F
			// and toDate T, the query becomes select * from t where a=1 and updated >= 'F' and
			// updated <= 'T', with both bounds inclusive.
			String sqlString = new StringBuffer().append(sql)
					                             .append(" and ")
					                             .append(deltaKey)
					                             .append(" >= ")
					                             .append("'" + fromDate + "'")
					                             .append(" and ")
					                             .append(deltaKey)
					                             .append(" <= ")
					                             .append("'" + toDate + "'")
					                             .toString();									
			setSql(sqlString);
		
		}
				
		try{
			logger.debug("SQL executing :" +  sql );
			rs  = stmt.executeQuery(sql);
			logger.debug("Successfully executed ");
		}catch(Exception e){
			// The message starts with the SQL text, so the error shows the exact query that
			// failed, including any delta conditions.
			throw new SQLException(sql + " ERROR:" + e.getMessage(), e);
		}
		
	}

	
	@AfterStep
	public void dispose() {
		logger.debug("Impala :  Closing ResultSet, Statement, Connection");		
		// Each close has its own try, so a failure or a null field in one does not stop the others
		// from closing.
		try { rs.close(); } catch (Exception e) { }
		try { stmt.close(); } catch (Exception e) { }
		try { connection.close(); } catch (Exception e) { }
	}
	
	 /**
     * Validates the comma-separated sort keys. The keys are not stored.
     *
     * @param key the sort keys, split by comma
     */
    public void setSortKey(String key) {
    	Assert.notNull(key, "SortKey should be not null for paging query.");
    	
    	String[] singleKeys = null;
		try {
			singleKeys = key.split(",");
		} catch (Exception e) {
			logger.error("SortKey split error, string is: {}", key);
			singleKeys = null;
			return;// ignore split error
		}
		
		Assert.notNull(singleKeys);
		
		Map<String, Order> keys = new LinkedHashMap<String, Order>();		
		// order by asc only
		for (String singleKey : singleKeys) {
			// A repeated key such as "a,b,a" keeps one entry at its first position, because
			// LinkedHashMap keeps the order of the first put.
			keys.put(singleKey, Order.ASCENDING);
		}

    }
	@Override
	public JsonObject read() throws Exception, UnexpectedInputException,
			ParseException, NonTransientResourceException {
		try{
			logger.debug("reading record " + rowNum);
			// Returns null once the cursor is exhausted, which Spring Batch treats as end of
			// input; rowNum counts only the rows that were mapped.
			return  (rs.next()) ?  rowMapper.mapRow(rs,rowNum++): null;
		}catch(Exception ex){
			// The exception is logged and then rethrown unchanged, so the step still sees the
			// failure.
			logger.error(ex.toString());
			ex.printStackTrace();
			throw ex;
		}		
		
	}






	public ImpalaDriverManager getImpalaDriverManager() {
		return impalaDriverManager;
	}


	public void setImpalaDriverManager(ImpalaDriverManager impalaDriverManager) {
		this.impalaDriverManager = impalaDriverManager;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public ResultSet getRs() {
		return rs;
	}

	public void setRs(ResultSet rs) {
		this.rs = rs;
	}

	public Statement getStmt() {
		return stmt;
	}

	public void setStmt(Statement stmt) {
		this.stmt = stmt;
	}

	

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public RowMapper<JsonObject> getRowMapper() {
		return rowMapper;
	}

	public void setRowMapper(RowMapper<JsonObject> rowMapper) {
		this.rowMapper = rowMapper;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public static Logger getLogger() {
		return logger;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getSortKey() {
		return sortKey;
	}

	public String getLoadType() {
		return loadType;
	}

	public void setLoadType(String loadType) {
		this.loadType = loadType;
	}

	public String getDeltaKey() {
		return deltaKey;
	}

	public void setDeltaKey(String deltaKey) {
		this.deltaKey = deltaKey;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}


}
