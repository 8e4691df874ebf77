/*
 * Exports records from a grid region as a Spring Batch ItemStreamReader. open() starts one
 * background task that sets the naming server, logs in, builds the query and asks a remote data
 * service to list rows into a DataBlockQueueCollector. read() runs on the batch thread, drains the
 * collector's blocking queue and wraps each element as a JsonObject. The two threads share the
 * collector, its queue and the volatile readError. Setters must run before open, open before read,
 * and close stops the background task.
 */
package com.draledor.adf.springxd.commonDataExport.reader;

import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.grid.auth.AuthService;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.ADFConnectException;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.springxd.commonDataExport.domain.DataBlockQueueCollector;
import com.draledor.adf.springxd.commonDataExport.remoteService.DataServiceApi;
import com.draledor.adf.springxd.commonDataExport.remoteService.IBizExt;
import com.draledor.adf.springxd.commonDataExport.utils.DeltaTimeUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import nyla.solutions.global.util.Cryption;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.data.gemfire.remoteService.EnableRemoteServiceExecutions;

@EnableADF
@EnableRemoteServiceExecutions(basePackages = "com.draledor.adf.springxd.commonDataExport.remoteService")
public class ADFStreamReader implements ItemStreamReader<Object> {
    Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Passed to the collector built in open, so it must be set before open is called.
     */
    private int queueSize;
    private DataBlockQueueCollector collector;
    private BlockingQueue<Object> queue;
    private String grid;
    /**
     * Timeout in milliseconds for a single poll, not for the whole read; read keeps polling until
     * the collector reports its end.
     */
    private long maxReadWaitTime = 5 * 1000;
    /**
     * Created once per instance; close calls shutdownNow, after which the executor rejects new
     * tasks, so this instance cannot be opened again after close.
     */
    private ExecutorService readThread = Executors.newSingleThreadExecutor();
    private String regionName;
    private int batchSize;
    private String namingServer;
    private String queryString;
    private String gridUserName;
    private String gridPassword;
    private boolean delta = false;
    /**
     * Template for DeltaTimeUtil; it is read only when delta is true.
     */
    private String deltaTimeStr = "";

    /**
     * One comma-separated string, split into column names just before listData.
     */
    private String columnNames;

    /**
     * Written by the background task and read by read() on the batch thread; volatile makes the
     * write visible across the two threads.
     */
    private volatile Exception readError;

    @Resource
    DataServiceApi dataService;

    @Resource
    AuthService authService;

    @Resource
    ADFService adfService;

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        logger.info(" ADFStreamReader open");
        // Cleared so that a failure from an earlier run does not fail this one.
        readError = null;
        // A new collector per open gives every run an empty queue and a fresh end state.
        collector = new DataBlockQueueCollector(queueSize, null);
        queue = collector.getResult();
        // Runs on readThread, so open returns at once while rows arrive in the queue in the
        // background.
        readThread.execute(new Runnable() {
            public void run() {
                try {
                    // Order matters: the naming server is set and login done before the remote
                    // service is fetched, and listData then runs on this thread, filling the
                    // collector. Any exception from these steps, including a failed login, lands
                    // in the catch below.
                    logger.info(" ADFStreamReader run dataService ");
                    //connect To grid
                    connectGrid();
                    //get service
                    DataServiceApi srv = IBizExt.getRemoteService(DataServiceApi.class);
                    // columnNames must be set; a null value throws inside the try block, and
                    // read() then fails the step.
                    srv.listData(regionName, ADFStreamReader.this.unionQueryString(), columnNames.split(","), batchSize, collector);
                } catch (Exception e) {
                    logger.error("run remoteService error ", e);
                    // A path that no grid owns (ADFConnectException) exports no rows; any other
                    // failure makes read() fail the step.
                    if (!(e instanceof ADFConnectException)) {
                        readError = e;
                    }
                    // Marks the stream as finished so read() stops waiting
                    // instead of polling forever.
                    collector.endResults();
                    // close() also clears this flag, so it ends up false whether the run fails or
                    // is closed.
                    collector.setJobRuning(false);
                }
            }
        });
    }

    /**
     * The naming server is written into ADFConfigHelper before any login attempt.
     */
    private void connectGrid() {
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, namingServer);
        login();
    }

    /**
     * Passes gridPassword through Cryption.interpret and logs in; connectGrid discards the
     * returned session.
     */
    private AuthInternalSession login() {

        AuthInternalSession session;
        session = authService.login(gridUserName, Cryption.interpret(gridPassword));

        return session;
    }

    /**
     * Builds the filter with QueryHelper criteria instead of string concatenation. With delta on,
     * it adds _UPT_ at or above startTime (the other builder uses a strict >) plus the deleted
     * flag being false. A null or empty result comes back as null.
     */
    private String luceceQueryString() {
        String finalQueryStr = queryString;
        if (delta) {
            long startTime = DeltaTimeUtil.formatDeltaTimeByTemplate(deltaTimeStr);
            ADFCriteria criteria = QueryHelper.buildCriteria().keywords(queryString);
            //lucene style query
            finalQueryStr = criteria.and("_UPT_").greaterThanEqual(startTime).and(ReservedFields.DELETED_FLAG.fieldName()).is(false).toQueryString();
        }

        if (StringUtils.isEmpty(finalQueryStr)) {
            return null;
        }

        return finalQueryStr;
    }

    /**
     * Without delta, queryString is returned unchanged, null included. With delta, queryString
     * must be non-null, because it is trimmed. Example: queryString "a==1" with startTime 1000
     * gives "a==1 && _UPT_ >1000 && _DELETED_==\"false\"", while "*:*" gives the same string
     * without the "a==1 && " prefix.
     */
    private String unionQueryString() {
        String finalQueryStr = queryString;
        if (delta) {
            long startTime = DeltaTimeUtil.formatDeltaTimeByTemplate(deltaTimeStr);
            if (queryString.trim().equals("*:*")) {
                finalQueryStr = "_UPT_ >" + startTime + " && _DELETED_==\"false\"";
            } else {
                finalQueryStr = queryString + " && _UPT_ >" + startTime + " && _DELETED_==\"false\"";
            }
        }
        return finalQueryStr;
    }

    /**
     * No position is saved, so a restarted step does not resume where the previous one stopped.
     */
    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {

    }

    /**
     * The flag is cleared first, then shutdownNow interrupts the background task if it is still
     * listing.
     */
    @Override
    public void close() throws ItemStreamException {
        logger.warn("Reader close.");
        collector.setJobRuning(false);
        readThread.shutdownNow();
    }

    /**
     * Returns null only once the collector reports its end and the queue is empty. Each null poll
     * either keeps waiting (not ended), stops (ended and empty) or polls again (ended, items
     * left). With the default 5000, an idle producer keeps read looping in five-second steps.
     */
    @Override
    public Object read() {
        Object obj;
        JsonObject js = null;
        try {
            obj = queue.poll(maxReadWaitTime, TimeUnit.MILLISECONDS);
            while (obj == null) {
                if (!collector.isEnd()) {
                    obj = queue.poll(maxReadWaitTime, TimeUnit.MILLISECONDS);
                } else if (queue.isEmpty()) {
                    break;
                } else {
                    obj = queue.poll(maxReadWaitTime, TimeUnit.MILLISECONDS);
                }
            }

            if (obj != null) {
                // Each element is converted with String.valueOf before being parsed into a
                // JsonObject.
                js = JsonObject.append(String.valueOf(obj));
            } else {
                // At end of data, an error stored by the background task fails the step. This
                // ADFException is itself caught below and wrapped again.
                if (readError != null) {
                    throw new ADFException(readError);
                }
                logger.info(Thread.currentThread().getName() + " is done!");
            }
        } catch (Exception e) {
            logger.error("read error", e);
            throw new ADFException(e);
        }
        return js;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public long getMaxReadWaitTime() {
        return maxReadWaitTime;
    }

    public void setMaxReadWaitTime(long maxReadWaitTime) {
        this.maxReadWaitTime = maxReadWaitTime;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getNamingServer() {
        return namingServer;
    }

    public void setNamingServer(String namingServer) {
        this.namingServer = namingServer;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public boolean isDelta() {
        return delta;
    }

    public void setDelta(boolean delta) {
        this.delta = delta;
    }

    public String getDeltaTimeStr() {
        return deltaTimeStr;
    }

    public void setDeltaTimeStr(String deltaTimeStr) {
        this.deltaTimeStr = deltaTimeStr;
    }

    public String getGridUserName() {
        return gridUserName;
    }

    public void setGridUserName(String gridUserName) {
        this.gridUserName = gridUserName;
    }

    public String getGridPassword() {
        return gridPassword;
    }

    public void setGridPassword(String gridPassword) {
        this.gridPassword = gridPassword;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }


}
