/*
 * Checks a grid data load around a Spring Batch step. beforeStep validates the settings, connects
 * and logs in to the grid, and probes the JDBC or Impala source. It then creates a proxy region if
 * needed, can clear the path, and records the entry count before loading. afterStep reads the
 * timing and the record count that DataLoadWriteListener stored in XdDataUtils under the same
 * path, compares that count with an OQL count, and re-queries sampled records by key to compare
 * their fields. It then writes a report sheet and, on any mismatch, an error text file; reportMap
 * must have been created by beforeStep with the same reportFlg.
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
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class DataLoadStepListener implements StepExecutionListener {
    private final static Logger logger = LoggerFactory.getLogger(DataLoadStepListener.class);

    /**
     * Grid on which the proxy region is created when path has no local region.
     */
    private String gridName;

    private String username;

    private String password;

    private String namingServer;

    private String locators;

    /**
     * Region path; it keys every XdDataUtils statistic and is the FROM target of each OQL query,
     * with or without a leading "/".
     */
    private String path;

    /**
     * Report cells keyed by letter, created in beforeStep and filled by afterStep, checkCount and
     * checkData before FileCreateUtil reads them.
     */
    private Map<String, String> reportMap;

    /**
     * Built by checkData: "table" holds the compared source records and "grid" holds the grid
     * values found for them, index for index.
     */
    private Map<String, List<JsonObject>> valueMap;

    private String reportLocation;

    private boolean cdcMode;

    private AuthService authService;

    /**
     * Grid session from login, installed as the thread session in afterStep when none is set.
     */
    private AuthInternalSession tlSession;

    /**
     * When true, the post-load count only includes entries whose _UPT_ is after getDeltaTime().
     */
    private boolean deltaData;

    /**
     * When false, both callbacks stop after setup, so no counts, samples or report files are
     * produced.
     */
    private boolean reportFlg = false;

    private String jdbc_username;

    private DataSource dataSource;

    private boolean trimKey;

    private boolean cleanData;

    @Autowired
    private ADFService adfService;

    /**
     * Key columns used to build each WHERE clause in checkData; setKeys must have been called
     * before afterStep runs with reportFlg set.
     */
    private String[] keyArray;

    /** 抽取数据校验时的随机抽取数量 */
    private int randomSize;

    private String grid;
    private String titlePageContent;

    /**
     * Grid connect or login message written into the report.
     */
    private String connectGridInfo;

    /**
     * Source database probe message written into the report.
     */
    private String connectDBInfo;

    /**
     * Selects impalaDriverManager instead of dataSource for the connection probe.
     */
    private boolean impalaMode = false;

    private ImpalaDriverManager impalaDriverManager = null;

    private String option;
    
    /**
     * Highest attempt number allowed for the dataSource probe.
     */
    private int retryTime = 3;
    
    /**
     * Current attempt number; checkNewConnection raises it and checkConnectGridAndDB restores it
     * afterwards.
     */
    private int retry = 1;
    
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // 通用配置检验
        checkConnectGridAndDB();
        // A proxy region is created only when none exists locally; otherwise the existing one is
        // reused.
        Region<?, ?> region = RegionHelper.getRegion(path);
        if (region == null) {
            logger.info("create Proxy Region for " + path + " .");
        	RegionHelper.createProxyRegion(gridName, path);
        }
        // 根据path清空table数据
        if (isCleanData()) {
            // Clearing runs before the starting count, so with cleanData set the count below is 0
            // and "F" becomes "Y".
            this.adfService.onPath(path).removeAll();
        }
        // 没有reportFlg 不进行数据校验和报表生成
        if (!isReportFlg()) {
            return;
        }
        // Resets the path's counters and sample list, so records from an earlier run of the same
        // path are not counted again; startJob sets the start time read in afterStep.
        XdDataUtils.clearRecordCountsMap(path);
        XdDataUtils.clearRecordMap(path);
        XdDataUtils.startJob(path);
        reportMap = new HashMap<String, String>();
        // Counts all entries with no delta filter, unlike getGridSize after the load.
        int entrySize = this.getOriginGridSize();
        reportMap.put("E", Long.toString(entrySize));
        // "Y" only for an empty region, e.g. 0 entries gives "Y" and 250 gives "N".
        reportMap.put("F", 0 == entrySize ? "Y" : "N");
    }

    /**
     * Always returns COMPLETED, so mismatches never fail the step; they only show in the report
     * and error file.
     */
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // 没有reportFlg 不进行数据校验和报表生成
        if (!isReportFlg()) {
            return ExitStatus.COMPLETED;
        }
        // endJob must come before the end time and duration are read below.
        XdDataUtils.endJob(path);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        reportMap.put("A", path);
        reportMap.put("B", sdf.format(XdDataUtils.getStartTime(path)));
        reportMap.put("C", sdf.format(XdDataUtils.getEndTime(path)));
        reportMap.put("D", String.valueOf(XdDataUtils.getJobDuration(path)));

        // An existing thread session is kept; tlSession is installed only when none is present.
        if (AuthSessionContextHelper.getTlSession() == null) {
            AuthSessionContextHelper.setTlSession(tlSession);
        }
        // Both checks always run, since the report needs the cells each one fills; checkData also
        // builds valueMap, which the report below reads.
        boolean countFlg = checkCount();
        boolean fieldFlg = checkData();

        FileCreateUtil fcu = new FileCreateUtil();
        // The name comes from the path with slashes replaced, e.g. "/orders" gives
        // "job-report-orders".
        fcu.createReportSheetWithConnectInfo(valueMap, reportMap, reportLocation, "job-report" + path.replace("/", "-"), titlePageContent, connectGridInfo, connectDBInfo,
                option);

        // E.g. when both checks fail, the text is "/orders Count not match. Field not match."
        // followed by a newline.
        if (!countFlg || !fieldFlg) {
            StringBuffer error = new StringBuffer();
            error.append(path).append(" ");
            if (!countFlg) {
                error.append("Count not match.");
            }
            if (!fieldFlg) {
                error.append(" Field not match.");
            }
            error.append("\n");

            fcu.createErrorTxt(this.reportLocation, error.toString());
        }
        return ExitStatus.COMPLETED;
    }

    /**
     * Re-queries each sampled record by its key columns and compares its fields with the grid
     * entries found. The outcome goes to cells "J", "K" and "L" and to valueMap.
     */
    private boolean checkData() {
        // equalFlg为true field相等
        boolean equalFlg = true;
        StringBuffer readDataSb = new StringBuffer();
        StringBuffer gridDataSb = new StringBuffer();
        List<JsonObject> valueList = new ArrayList<JsonObject>();
        List<JsonObject> commitList = XdDataUtils.getRecordList(path);
        List<JsonObject> randomList = new ArrayList<JsonObject>();
        // Sampling only happens when 0 < randomSize < number of distinct items; otherwise every
        // recorded item is compared. The loop picks distinct entries, so duplicates in commitList
        // (the write listener can add the same item twice) are counted once by contains().
        if (this.randomSize > 0 && this.randomSize < new HashSet<JsonObject>(commitList).size()) {
            for (int i = 0; i < randomSize;) {
                // Picks with replacement; repeated picks of a chosen item are skipped and do not
                // count towards randomSize.
                int randomIndex = (int) (Math.random() * commitList.size());
                if (!randomList.contains(commitList.get(randomIndex))) {
                    randomList.add(commitList.get(randomIndex));
                    i++;
                }
            }
        } else {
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
            // With no keys the query has no WHERE clause, so it returns the whole region and the
            // loop below searches it for a matching entry.
            if (keyArray.length > 0) {
                oql.append(" where ");
            }
            for (int i = 0; i < keyArray.length; i++) {
                // The first key is always quoted, so a null value becomes ='null'. Later keys use
                // "= null" when the value is null or the string "null", e.g. keys id,zone with
                // zone null give "where id='7' and zone= null ".
                if (i == 0) {
                    oql.append(keyArray[i]).append("=\'").append(escapeOql(readJO.getValue(keyArray[i]))).append("\' ");
                } else {
                    if (readJO.getValue(keyArray[i]) != null && !"null".equals(readJO.getValue(keyArray[i]))) {
                        oql.append("and ").append(keyArray[i]).append("=\'").append(escapeOql(readJO.getValue(keyArray[i]))).append("\' ");
                    } else {
                        oql.append("and ").append(keyArray[i]).append("= null ");
                    }
                }
            }
            List resultList = this.adfService.onPath(path).queryOql(oql.toString());
            JsonObject valueJson = JsonObject.create();
            boolean resultFindFlg = true;
            if (resultList != null && !resultList.isEmpty()) {
                for (String key : readJO.toMap().keySet()) {
                    readDataSb.append(key).append(":").append(readJO.getValue(key)).append(";");
                }
                // Tries each result and stops at the first whose fields all match; valueJson then
                // holds the last entry examined.
                for (Object instance : resultList) {
                    // 比较expect 从readJO中取值 value 从resultList(PDX)中取值
                    valueJson = JsonObject.create();
                    resultFindFlg = true;
                    PdxInstance pdx = (PdxInstance) instance;
                    for (String key : pdx.getFieldNames()) {
                        valueJson.append(key, pdx.getField(key));
                    }
                    for (String key : readJO.toMap().keySet()) {
                        // resultFindFlg为true时表明找到相同的记录
                        if (resultFindFlg) {
                            // Only the read record's keys are compared, so extra grid fields are
                            // ignored. Values use equals, so a value held as a different Java type
                            // counts as a mismatch. A grid null matches a read null or the string
                            // "null".
                            if ((pdx.getField(key) != null && readJO.getValue(key) != null && readJO.getValue(key).equals(pdx.getField(key))) || (pdx.getField(key) == null && (readJO.getValue(key) == null || "null".equals(readJO.getValue(key)))))
                                resultFindFlg = true;
                            else {
                                resultFindFlg = false;
                            }
                        }
                        if (!resultFindFlg)
                            break;
                    }
                    if (resultFindFlg)
                        break;
                }
            } else {
                // No grid entry was found, so this record counts as a mismatch and an empty
                // JsonObject stands in its grid column.
                for (String key : readJO.toMap().keySet()) {
                    readDataSb.append(key).append(":").append(readJO.getValue(key)).append(";");
                }
                resultFindFlg = false;
            }
            if (!resultFindFlg)
                equalFlg = false;
            // valueList grows in step with randomList, so both lists in valueMap line up by index.
            valueList.add(valueJson);
            gridDataSb.append(valueJson.toJson());
            // Replaces the record line's trailing ";" with a line break.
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

    /**
     * Doubles single quotes for an OQL string literal, e.g. O'Neil becomes O''Neil; a null value
     * becomes the text "null".
     */
    private String escapeOql(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Compares the written-record count with the grid count after the load. If the query throws,
     * entrySize stays 0 and G/H/I are not set, so the result is true only when no records were
     * counted.
     */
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

    /**
     * Counts the region's entries, limited to recently updated ones when deltaData is set. The
     * count(*) result is read from the first row as an Integer.
     */
    private int getGridSize() {
        String oql = "";
        if (path.startsWith("/")) {
            oql = "select count(*) from " + path;
        } else {
            oql = "select count(*) from /" + path;
        }
        if (isDeltaData()) {
            // The "L" suffix makes the cutoff a long literal, e.g. " where _UPT_ >1700000000000L".
            oql = oql + " where _UPT_ >" + getDeltaTime() + "L";
        }
        List rows = this.adfService.onPath(path).queryOql(oql);
        return (Integer) rows.get(0);
    }
    
    /**
     * Same count with no delta filter, taken in beforeStep before any write.
     */
    private int getOriginGridSize() {
        String oql = "";
        if (path.startsWith("/")) {
            oql = "select count(*) from " + path;
        } else {
            oql = "select count(*) from /" + path;
        }
        List rows = this.adfService.onPath(path).queryOql(oql);
        return (Integer) rows.get(0);
    }

    /**
     * Goes back 12 hours and then truncates to the hour, e.g. at 15:42:10 the cutoff is
     * 03:00:00.000 that day. The window is therefore between 12 and 13 hours long.
     */
    private long getDeltaTime() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime().getTime();
    }

    /**
     * Assert failures throw IllegalArgumentException, which aborts beforeStep before the region is
     * touched.
     */
    private void checkConnectGridAndDB() {

        Assert.notNull(this.locators, "ADF locators are required.");
        Assert.notNull(this.namingServer, "ADF naming servers are required.");
        Assert.notNull(this.username, "A username is required.");
        Assert.notNull(this.password, "A password is required.");
        Assert.notNull(this.gridName, "A grid name is required.");
        Assert.notNull(this.path, "A path name is required.");
        // Locator and naming server properties are set before the connect and login calls below.
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.LOCATORS, this.locators);
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, this.namingServer);

        boolean isConnected = this.connect();
        Assert.isTrue(isConnected, "Connect to grid failed, locators are: " + this.locators + ".");

        this.tlSession = login();
        if (tlSession == null) {
            // Stores the failure text before the assertion below throws.
            connectGridInfo = "Login to grid failed, username is: " + this.username + ".";
        }
        Assert.notNull(this.tlSession, "Login to grid failed, username is: " + this.username + ".");

        // Saves and restores retry around the probe, so a later step starts its attempts from the
        // configured value again.
        int initialRetry = this.retry;
        try {
            checkNewConnection();
        } finally {
            this.retry = initialRetry;
        }
    }

    /**
     * Opens a connection only to prove the source is reachable and closes it in finally. The
     * Impala path makes a single attempt, while the dataSource path retries through recursion.
     */
    private Connection checkNewConnection() {
        Connection connection = null;
        if (this.impalaMode) {
            try {
                connection = this.impalaDriverManager.getConnection();
                connectDBInfo = "Connect to DB successful, username is:" + this.jdbc_username + ".";
                logger.info(connectDBInfo);
            } catch (Exception e) {
                connectDBInfo = "Connect to Impala DB failed, username are: " + this.jdbc_username + ".";
                logger.error("***** Connection Failed: ", e);
                // Assert.isTrue(false) always throws, failing the step with the DB message.
                Assert.isTrue(false, connectDBInfo);
            } finally {
                try {
                    if (null != connection) {
                        connection.close();
                        connection = null;
                    }
                } catch (SQLException e) {
                    Assert.isTrue(false, "Close connection failed after check");
                }
            }
        } else {
            try {
                connection = this.dataSource.getConnection();
                connectDBInfo = "Connect to DB successful, username is:" + this.jdbc_username + ".";
                logger.info(connectDBInfo);
            } catch (Exception e) {
                connectDBInfo = "Connect to DB failed, username are: " + this.jdbc_username + ".";
                logger.error("***** Connection Failed: ", e);
                // Retries recursively until retry reaches retryTime. With the defaults retry=1 and
                // retryTime=3, that makes up to 3 attempts. The retry field is restored by
                // checkConnectGridAndDB after the check, so later steps get the same attempts.
                if(retry < retryTime) {
                    retry ++;
                    // Each recursive attempt closes its own connection in its own finally.
                    checkNewConnection();
                } else {
                    Assert.isTrue(false, connectDBInfo);
                }
            } finally {
                try {
                    if (null != connection) {
                        connection.close();
                        connection = null;
                    }
                } catch (SQLException e) {
                    Assert.isTrue(false, "Close connection failed after check");
                }
            }
        }
        return connection;
    }

    private boolean connect() {
        final boolean isConnected = ADFClient.connectGrid(this.locators);
        return isConnected;
    }

    /**
     * Looks up AuthService from ADFContext on each call and stores the success message; the caller
     * overwrites it when the session is null.
     */
    private AuthInternalSession login() {
        this.authService = ADFContext.getBean(AuthService.class);
        AuthInternalSession session = this.authService.login(this.username, this.password);
        connectGridInfo = "Connect to grid successful, username is:" + this.username + ".";
        logger.info(connectGridInfo);
        return session;
    }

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

    /**
     * A blank value gives an empty key array, so checkData queries with no WHERE clause. Otherwise
     * the comma-split parts, e.g. "id,zone", are passed to ImportUtils.parseColumns.
     */
    public void setKeys(String keys) {
        if (StringUtils.isBlank(keys)) {
            keyArray = new String[0];
        } else {
            String[] originalKeys = null;
            try {
                originalKeys = keys.split(",");
            } catch (Exception e) {
                logger.error("keys split error, keys string is: {}", keys);
                originalKeys = null;
            }
            this.keyArray = ImportUtils.parseColumns(originalKeys);
        }
    }

    public boolean isImpalaMode() {
        return impalaMode;
    }

    public void setImpalaMode(boolean impalaMode) {
        this.impalaMode = impalaMode;
    }

    public ImpalaDriverManager getImpalaDriverManager() {
        return this.impalaDriverManager;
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
     * E.g. with retry 1 and retryTime 1 the dataSource probe makes a single attempt.
     */
    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }
    
    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
    
}
