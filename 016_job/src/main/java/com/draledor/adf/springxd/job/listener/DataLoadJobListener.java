/*
 * Before a load job runs, this listener checks that the grid and database connections work and
 * makes sure a region exists for the path. It can also empty that region and, when reporting is
 * on, records how many entries the region held before the load. After the job it compares the
 * committed record count with the grid count and re-queries a sample of committed records by key.
 * It then writes a report sheet, plus an error text on any mismatch. The reportMap built in
 * beforeJob is filled in by afterJob, checkCount and checkData, so beforeJob must have run with
 * reporting on before afterJob can report.
 */
package com.draledor.adf.springxd.job.listener;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.auth.AuthService;
import com.draledor.adf.grid.auth.impl.AuthSessionContextHelper;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.connect.ADFClient;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.ImportUtils;
import com.draledor.adf.springxd.job.util.FileCreateUtil;
import com.draledor.adf.springxd.job.util.ImpalaDriverManager;
import com.draledor.adf.springxd.job.util.XdDataUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Job Execution Listener implementation
 */
public class DataLoadJobListener implements JobExecutionListener {
	private static final Logger logger = LoggerFactory.getLogger(DataLoadJobListener.class);

	private String gridName;

	private String username;

	private String password;

	private String namingServer;

	private String locators;

	protected String path;

	private Map<String, String> reportMap;

	/**
	 * Built by checkData: "table" holds the records checked and "grid" the grid row chosen for
	 * each, in the same order, and both go to the report sheet.
	 */
	private Map<String, List<JsonObject>> valueMap;

	private String reportLocation;

	private boolean cdcMode;

	private AuthService service;

	/**
	 * Obtained by login in beforeJob; afterJob puts it back as the thread-local session when the
	 * calling thread has none.
	 */
	private AuthInternalSession session;

	private boolean deltaData;

	private boolean reportFlg = false;
	
	private String jdbc_username;

	protected DataSource dataSource;
	
	private boolean trimKey;
	
	private boolean cleanData;

	@Autowired
	protected ADFService adfService;
	
	/**
	 * Set only through setKeys; an empty array means checkData queries the whole region with no
	 * where clause.
	 */
	private String[] keyArray;
	
	/**
	 * Sample size for checkData; zero, a negative value or one not below the number of distinct
	 * committed records means every committed record is checked.
	 */
	private int randomSize;
	
	private String grid;
	
	private String titlePageContent;
	
	private String connectGridInfo;
	
	private String connectDBInfo;
	
	private boolean impalaMode = false;
	
	private ImpalaDriverManager impalaDriverManager = null;
	
	private String option;
	
	/**
	 * Upper bound for retry: database connection attempts continue while retry is below this
	 * value.
	 */
	private int retryTime = 3;
	
	/**
	 * Attempt counter raised by checkNewConnection on each failed plain-datasource attempt;
	 * checkConnectGridAndDB restores it afterwards so every job starts counting from the same
	 * value.
	 */
	private int retry = 1;
	
	@Override
	public void beforeJob(JobExecution jobExecution) {
		// Runs first because the region lookup, region creation and removeAll below need a
		// connected grid and a logged-in session.
		checkConnectGridAndDB();
		Region<?, ?> region = RegionHelper.getRegion(path);
		if (null == region) {
			logger.info("create Proxy Region for " + path + " .");
			RegionHelper.createProxyRegion(gridName, path);
		}
		if (isCleanData()) {
			// Empties the region before loading; this happens whether or not reporting is on.
			adfService.onPath(path).removeAll();

		}
		if (!isReportFlg()) {
			return;
		}
		// Resets this path's counters and recorded list and marks the start, so the times and
		// counts read in afterJob belong to this run only.
		XdDataUtils.clearRecordCountsMap(path);
		XdDataUtils.clearRecordMap(path);
		XdDataUtils.startJob(path);
		reportMap = new HashMap<String, String>();
		// Counted after any clean, so with cleanData on this is normally 0 and F becomes "Y".
		int entrySize = getOriginGridSize();
		reportMap.put("E", Long.toString(entrySize));
		reportMap.put("F", 0 == entrySize ? "Y" : "N");
	}

	@Override
	public void afterJob(JobExecution jobExecution) {
		// validation and generate report

		if (!isReportFlg()) {
			return;
		}
		// The end time must be set before the start time, end time and duration are read below.
		XdDataUtils.endJob(path);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		reportMap.put("A", path);
		reportMap.put("B", sdf.format(XdDataUtils.getStartTime(path)));
		reportMap.put("C", sdf.format(XdDataUtils.getEndTime(path)));
		reportMap.put("D", String.valueOf(XdDataUtils.getJobDuration(path)));
		// The OQL queries in checkCount and checkData run on this thread and need a session; an
		// existing one is left in place.
		if (null == AuthSessionContextHelper.getTlSession()) {
			AuthSessionContextHelper.setTlSession(session);
		}
		// Both checks run before the sheet is created because each one writes its results into
		// reportMap, and checkData also sets valueMap.
		boolean countFlg = checkCount();
		boolean fieldFlg = checkData();
		FileCreateUtil fcu = new FileCreateUtil();
		// Report name example: path "/orders" gives "job-report-orders", while "a/b" gives
		// "job-reporta-b".
		fcu.createReportSheetWithConnectInfo(valueMap, reportMap, reportLocation,
				"job-report" + path.replace("/", "-"), titlePageContent, connectGridInfo, connectDBInfo, option);
		if (!countFlg || !fieldFlg) {
			// Error text is written only on a mismatch, for example "/orders Count not match.
			// Field not match." followed by a newline.
			StringBuffer error = new StringBuffer();
			error.append(path).append(" ");
			if (!countFlg) {
				error.append("Count not match.");
			}
			if (!fieldFlg) {
				error.append(" Field not match.");
			}
			error.append("\n");
			fcu.createErrorTxt(reportLocation, error.toString());
		}
	}	

	// escapes single quotes for use inside an OQL string literal
	private static String quoteValue(Object value) {
		// Doubling quotes keeps the value inside the literal, so O'Brien becomes O''Brien; a null
		// value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	private boolean checkData() {
		boolean equalFlg = true;
		StringBuffer readDataSb = new StringBuffer();
		StringBuffer gridDataSb = new StringBuffer();
		List<JsonObject> valueList = new ArrayList<JsonObject>();
		List<JsonObject> commitList = XdDataUtils.getRecordList(path);
		List<JsonObject> randomList = new ArrayList<JsonObject>();
		// Sample randomly only when randomSize is positive and smaller than the number of distinct
		// committed records; otherwise every committed record is checked.
		if (randomSize > 0 && randomSize < new HashSet<JsonObject>(commitList).size()) {
			// The loop counts only draws that add a new record, so it ends because randomSize is
			// below the number of distinct records; a record in commitList twice counts once.
			for (int i = 0; i < randomSize;) {
				// Draws an index from 0 to size minus 1; a draw of a record already chosen is
				// discarded without advancing i.
				int randomIndex = (int) (Math.random() * commitList.size());
				if (!randomList.contains(commitList.get(randomIndex))) {
					randomList.add(commitList.get(randomIndex));
					i++;
				}
			}
		} else {
			// Uses the committed list object itself, not a copy.
			randomList = commitList;
		}
		for (JsonObject readJO : randomList) {
			StringBuffer oql = new StringBuffer();

			oql.append("select * from ");
			if (path.startsWith("/")) {
				oql.append(path);
			} else {
				oql.append("/").append(path);
			}

			// With no keys the query returns every entry, and rows are compared in order until one
			// matches.
			if (keyArray.length > 0) {
				oql.append(" where ");
			}
			for (int i = 0 ; i< keyArray.length;i++) {
				// The first key is always compared as a quoted string, even when its value is
				// null. Later null or "null" values use "= null". Example: with keys id,code and a
				// record with id=7 and code=null, the query is "select * from /orders where id='7'
				// and code= null ".
				if (i == 0) {
					oql.append(keyArray[i]).append("='").append(quoteValue(readJO.getValue(keyArray[i]))).append("' ");
				} else if (readJO.getValue(keyArray[i]) == null|| "null".equals(readJO.getValue(keyArray[i]))) {
					oql.append("and ").append(keyArray[i]).append("= null ");
				} else {
					oql.append("and ").append(keyArray[i]).append("='").append(quoteValue(readJO.getValue(keyArray[i]))).append("' ");
				}
			}
			List resultList = adfService.onPath(path).queryOql(oql.toString());
			JsonObject valueJson = JsonObject.create();
			boolean resultFindFlg = true;
			if (null != resultList && !resultList.isEmpty()) {
				for (String key : readJO.toMap().keySet()) {
					readDataSb.append(key).append(":").append(readJO.getValue(key)).append(";");
				}
				// Stops at the first row whose fields all match the record; if no row matches,
				// valueJson keeps the fields of the last row examined.
				for (Object instance : resultList) {
					valueJson = JsonObject.create();
					resultFindFlg = true;
					PdxInstance pdx = (PdxInstance) instance;
					
					for (String key : pdx.getFieldNames()) {
						valueJson.append(key, pdx.getField(key));
					}
					for (String key : readJO.toMap().keySet()) {
						if (resultFindFlg) {
							// A field matches when both values are non-null and equal by equals,
							// or when the grid value is null and the record value is null or the
							// text "null"; && binds tighter than || here.
							if (pdx.getField(key) != null && readJO.getValue(key) != null&&readJO.getValue(key).equals(pdx.getField(key))||pdx.getField(key) == null && (readJO.getValue(key) == null|| "null".equals(readJO.getValue(key)))) {
								resultFindFlg = true;
							} else {
								resultFindFlg = false;
								logger.error("DATA not match");
								logger.error("grid key:'" + key + "' value:'" + pdx.getField(key) + "'");
								logger.error("db key:'" + key + "' value:'" + readJO.getValue(key) + "'");
								logger.error("grid key:'" + key + "' value:'" + (pdx.getField(key) == null) + "'");
								logger.error("db key:'" + key + "' value:'" + (readJO.getValue(key) == null) + "'");
							}
						}
						// The first mismatching field ends the check of this row, and the next row
						// is tried.
						if (!resultFindFlg) {
							break;
						}
					}
					if (resultFindFlg) {
						break;
					}
				}

			} else {
				for (String key : readJO.toMap().keySet()) {
					readDataSb.append(key).append(":").append(readJO.getValue(key)).append(";");
				}
				// No row for the key counts as a mismatch, and the grid side stays an empty
				// object.
				resultFindFlg = false;
			}

			if (!resultFindFlg) {
				equalFlg = false;
			}

			// Added for every checked record, matched or not, so valueList stays aligned index by
			// index with randomList.
			valueList.add(valueJson);
			gridDataSb.append(valueJson.toJson());
			// Drops the final ";" of this record's key:value entries before ending its line.
			readDataSb.deleteCharAt(readDataSb.length() - 1);
			readDataSb.append("\n");
			gridDataSb.append("\n");
		}

		reportMap.put("J", readDataSb.toString());
		reportMap.put("K", gridDataSb.toString());
		reportMap.put("L", equalFlg ? "Y" : "N");

		valueMap = new HashMap<String, List<JsonObject>>();
		valueMap.put("table", randomList);
		valueMap.put("grid", valueList);
		return equalFlg;

	}

	private boolean checkCount() {
		int entrySize = 0;
		try {
			entrySize = getGridSize();

			reportMap.put("G", Long.toString(XdDataUtils.getRecordCounts(path)));
			reportMap.put("H", Long.toString(entrySize));
			reportMap.put("I", XdDataUtils.getRecordCounts(path) == entrySize ? "Y" : "N");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Get count failed:", e);
		}
		return XdDataUtils.getRecordCounts(path) == entrySize;
	}

	private int getGridSize() {
		String oql = "";
		if (path.startsWith("/")) {
			oql = "select count(*) from " + path;
		} else {
			oql = "select count(*) from /" + path;
		}
		if (isDeltaData()) {
			// In delta mode only entries whose _UPT_ is after getDeltaTime are counted; the L
			// suffix makes the literal a long.
			oql = oql + " where _UPT_ >" + getDeltaTime() + "L";
		}
		List rows = adfService.onPath(path).queryOql(oql);

		// count(*) returns a single row holding an Integer.
		return ((Integer) rows.get(0)).intValue();
	}

	private int getOriginGridSize() {
		String oql = "";
		if (path.startsWith("/")) {
			oql = "select count(*) from " + path;
		} else {
			oql = "select count(*) from /" + path;
		}
		// Same count as getGridSize but never filtered by delta time, because it measures the
		// region before loading.
		List rows = adfService.onPath(path).queryOql(oql);

		return ((Integer) rows.get(0)).intValue();
	}

	private long getDeltaTime() {
		// Example: at 15:47:12.345 this returns the epoch milliseconds for 03:00:00.000 on the
		// same day, which is 12 hours back truncated to the hour.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, -12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime().getTime();
	}
	
	private void checkConnectGridAndDB() {
		Assert.notNull(locators, "ADF locators are required.");
		Assert.notNull(namingServer, "ADF naming servers are required.");
		Assert.notNull(username, "A username is required.");
		Assert.notNull(password, "A password is required.");
		Assert.notNull(gridName, "A grid name is required.");
		Assert.notNull(path, "A path name is required.");

		// The locator and naming-server settings are written here, before connect and login run.
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.LOCATORS, locators);
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, namingServer);

		boolean isConnected = connect();
		Assert.isTrue(isConnected, "Connect to grid failed, locators are: " + locators + ".");
		
		session = login();
		if (session == null) {
			// Recorded before the assertion throws, replacing the success text that login has
			// already set.
			connectGridInfo = "Login to grid failed, username is: " + username + ".";
		}
		Assert.notNull(session, "Login to grid failed, username is: " + username + ".");
		// The finally block restores the counter even when the check throws.
		int initialRetry = retry;
		try {
			checkNewConnection();
		} finally {
			retry = initialRetry;
		}
	}

	private Connection checkNewConnection() {
		Connection connection = null;
		// Impala mode tries once with no retry; any failure fails the assertion straight away.
		if (impalaMode) {
			try {
				connection = impalaDriverManager.getConnection();
				connectDBInfo = "Connect to DB successful, username is:" + jdbc_username + ".";
				logger.info(connectDBInfo);
			} catch (Exception e) {
				String error = "***** Connection Failed: ";
				connectDBInfo = "Connect to Impala DB failed, username are: " + jdbc_username + ".";
				logger.error(error, e);
				Assert.isTrue(false, connectDBInfo);
			} finally {
				try {
					if (connection != null) {
						// The connection is opened only to prove it works and is closed here.
						connection.close();
						connection = null;
					}
				} catch (SQLException e) {
					Assert.isTrue(false,"Close connection failed after check");
				}
			}
		} else {
			try {
				connection = dataSource.getConnection();
				connectDBInfo = "Connect to DB successful, username is:" + jdbc_username + ".";
				logger.info(connectDBInfo);
			} catch (Exception e) {
				String error = "***** Connection Failed: ";
				connectDBInfo = "Connect to DB failed, username are: " + jdbc_username + ".";
				logger.error(error, e);
				// Retries recurse while retry is below retryTime; the counter is raised before the
				// nested call, so each level sees one more attempt.
				if(retry<retryTime) {
					// Example with retry 1 and retryTime 3: the attempts run at retry 1, 2 and 3,
					// and the third failure fails the assertion.
					retry+=1;
					checkNewConnection();
				} else {
					Assert.isTrue(false, connectDBInfo);
				}
			} finally {
				try {
					if (connection != null) {
						connection.close();
						connection = null;
					}
				} catch (SQLException e) {
					Assert.isTrue(false,"Close connection failed after check");
				}
			}
		}
		return connection;
	}
	
	private boolean connect() {
		boolean isConnected = ADFClient.connectGrid(locators);
		return isConnected;
	}

	private AuthInternalSession login() {
		// AuthService is looked up from ADFContext on each login.
		this.service = ADFContext.getBean(AuthService.class);

		AuthInternalSession session = service.login(username, password);

		// The success text is written even if login returns null; checkConnectGridAndDB overwrites
		// it in that case.
		connectGridInfo = "Connect to grid successful, username is:" + username + ".";
		logger.info(connectGridInfo);
		
		return session;
	}

	/*
	 * getter / setter
	 */
	public String getGridName() {
		return gridName;
	}

	public void setGridName(String gridName) {
		this.gridName = gridName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNamingServer() {
		return namingServer;
	}

	public void setNamingServer(String namingServer) {
		this.namingServer = namingServer;
	}

	public String getLocators() {
		return locators;
	}

	public void setLocators(String locators) {
		this.locators = locators;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(String reportLocation) {
		this.reportLocation = reportLocation;
	}

	public boolean isCdcMode() {
		return cdcMode;
	}

	public void setCdcMode(boolean cdcMode) {
		this.cdcMode = cdcMode;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isDeltaData() {
		return deltaData;
	}

	public void setDeltaData(boolean deltaData) {
		this.deltaData = deltaData;
	}

	public boolean isReportFlg() {
		return reportFlg;
	}

	public void setReportFlg(boolean reportFlg) {
		this.reportFlg = reportFlg;
	}

	public String getJdbc_username() {
		return jdbc_username;
	}

	public void setJdbc_username(String jdbc_username) {
		this.jdbc_username = jdbc_username;
	}

	public boolean isTrimKey() {
		return trimKey;
	}

	public void setTrimKey(boolean trimKey) {
		this.trimKey = trimKey;
	}

	public boolean isCleanData() {
		return cleanData;
	}

	public void setCleanData(boolean cleanData) {
		this.cleanData = cleanData;
	}

	public int getRandomSize() {
		return randomSize;
	}

	public void setRandomSize(int randomSize) {
		this.randomSize = randomSize;
	}

	public String getGrid() {
		return grid;
	}

	public void setGrid(String grid) {
		this.grid = grid;
	}

	public String getTitlePageContent() {
		return titlePageContent;
	}

	public void setTitlePageContent(String titlePageContent) {
		this.titlePageContent = titlePageContent;
	}
	
	public void setKeys(String keys) {
		// Null, empty or whitespace-only keys give an empty array, so checkData adds no where
		// clause.
		if (StringUtils.isBlank(keys)) {
			keyArray = new String[0];
		} else {
			String[] originalKeys = null;
			try {
				// Example: "id,code" splits into "id" and "code" before parseColumns processes
				// them.
				originalKeys = keys.split(",");
			} catch (Exception e) {
				logger.error("keys split error, keys string is: {}" ,keys);
				// After a split failure, null is passed on to parseColumns.
				originalKeys = null;
			}
			keyArray = ImportUtils.parseColumns(originalKeys);
		}
	}

	public boolean isImpalaMode() {
		return impalaMode;
	}

	public void setImpalaMode(boolean impalaMode) {
		this.impalaMode = impalaMode;
	}

	public ImpalaDriverManager getImpalaDriverManager() {
		return impalaDriverManager;
	}

	public void setImpalaDriverManager(ImpalaDriverManager impalaDriverManager) {
		this.impalaDriverManager = impalaDriverManager;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public int getRetryTime() {
		return retryTime;
	}

	/**
	 * Attempt limit for checkNewConnection's retries, checked against retry before each new
	 * attempt.
	 */
	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	public int getRetry() {
		return retry;
	}

	/**
	 * The value set here is the starting count; checkConnectGridAndDB restores it after each
	 * check.
	 */
	public void setRetry(int retry) {
		this.retry = retry;
	}
	
}
