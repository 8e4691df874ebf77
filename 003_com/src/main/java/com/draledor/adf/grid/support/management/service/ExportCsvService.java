/*
 * Exports the values stored in this member's local primary buckets of a region to a data file and
 * a header file ending in .tsv, under the export folder of the configured home, and then sends
 * both files to a remote host with ScpUtils. export writes every value, while exportByCondition
 * runs a query on each bucket and writes only the values it returns. The column list comes from
 * the first value's field names, minus any that EXCLUDE_HEADER matches, and both writers are
 * created when that first value arrives. When nothing was written, empty files are created so that
 * both uploads still happen. The result map holds the host, folder, file name and row count, or
 * null if a writer or query failed.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.CSVWriter;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.ScpUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

@RemoteService
public class ExportCsvService {

    /**
     * Used with matches(), so it must cover the whole name: a name that starts and ends with an
     * underscore and has none in between, such as "_id_", is dropped from the columns, while
     * "_a_b_" and "id" are kept.
     */
    private static final Pattern EXCLUDE_HEADER = Pattern.compile("_[^_]+_");

    /**
     * size counts values read, minus those whose write failed. A region that is missing or not
     * partitioned skips the loop and gets empty files.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public Map<String, Object> export(String path, String exportPath, String exportIP, String userName, String passWord) {
        Cache cache = CacheFactory.getAnyInstance();
        Region<?, ?> region = cache.getRegion(path);
        long size = 0;

        String host = getHost();
        String nodeName = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_NAME);
        String gsHome = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_HOME);
        String fileName = buildFileName(host, nodeName, path);
        // Unlike fileName, the header name holds neither host nor node, so every member uploads a
        // header with the same name to exportPath.
        String headerName = toFileNamePart(path) + "_head.tsv";
        // The path ends with a separator, so file names can be appended to it directly.
        String filePath = gsHome + File.separatorChar + "export" + File.separatorChar;

        File f = new File(filePath);
        // The result of mkdirs is ignored; if the folder can't be made, the CSVWriter constructor
        // below throws and the method returns null.
        if (!f.exists()) {
            f.mkdirs();
        }

        String[] cols = null;
        CSVWriter writer = null;
        CSVWriter headerWriter = null;

        String fieldName = null;
        Matcher match = null;
        if (region instanceof PartitionedRegion) {
            PartitionedRegion pr = (PartitionedRegion) region;
            PdxInstance pi = null;
            // Only primary buckets are read, so an entry that also has redundant copies on other
            // members is exported by just one member.
            for (BucketRegion br : pr.getDataStore().getAllLocalPrimaryBucketRegions()) {
                for (Object value : br.values()) {
                    size += 1;
                    // Values are assumed to be PdxInstance; any other type throws
                    // ClassCastException out of the method.
                    pi = (PdxInstance) value;
                    // Columns are fixed by the first value only; later values are still written
                    // from their own field maps.
                    if (writer == null) {
                        List<String> fieldNames = new ArrayList<>(pi.getFieldNames());
                        int len = fieldNames.size();
                        // Walking backwards means remove(i) never shifts an index that has not yet
                        // been checked.
                        for (int i = len - 1; i >= 0; i--) {
                            fieldName = fieldNames.get(i);
                            if (StringUtils.isNotBlank(fieldName)) {
                                match = EXCLUDE_HEADER.matcher(fieldName);
                                if (match.matches()) {
                                    fieldNames.remove(i);
                                }
                            }
                        }
                        try {
                            // The array is sized exactly, so toArray fills it, and the same column
                            // array goes to both writers.
                            cols = new String[fieldNames.size()];
                            writer = new CSVWriter(filePath + fileName, fieldNames.toArray(cols));
                            headerWriter = new CSVWriter(filePath + headerName, fieldNames.toArray(cols), true);
                        } catch (IOException e) {
                            LogUtil.getCoreLog().error(e);
                            // Covers the case where the data writer opened but the header writer
                            // failed: the data writer is closed and nothing is uploaded.
                            closeQuietly(writer);
                            return null;
                        }
                    }
                    try {
                        // A value that fails to write is logged and taken off the count, and the
                        // loop goes on with the next one.
                        writer.write(PdxUtils.pdxToMap(pi));
                    } catch (IOException e) {
                        LogUtil.getCoreLog().error(e);
                        size--;
                    }
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.getCoreLog().error(e);
                }
            }
            if (headerWriter != null) {
                try {
                    headerWriter.close();
                } catch (IOException e) {
                    LogUtil.getCoreLog().error(e);
                }
            }
        }
        // Reached when the region is missing, is not partitioned, or held no values; files with no
        // columns are created so both uploads below find a file.
        if (writer == null) {
            try {
                new CSVWriter(filePath + fileName, new String[0]).close();
                new CSVWriter(filePath + headerName, new String[0], true).close();
            } catch (IOException e) {
                LogUtil.getCoreLog().error(e);
                return null;
            }
        }
        // The header is sent before the data file, both to the same remote folder.
        ScpUtils.uploadFile(filePath + headerName, exportIP, exportPath, userName, passWord);
        ScpUtils.uploadFile(filePath + fileName, exportIP, exportPath, userName, passWord);

        Map<String, Object> map = new HashMap<>();
        map.put("host", host);
        map.put("filePath", filePath);
        map.put("fileName", fileName);
        map.put("size", size);
        return map;
    }

    /**
     * Same flow as export, but condition is run as a query predicate, such as age > 30, on each
     * local primary bucket. Any query error stops the export, closes the writers and returns null.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public Map<String, Object> exportByCondition(String path, String condition, String exportPath, String exportIP, String userName, String passWord) {
        Cache cache = CacheFactory.getAnyInstance();
        Region<?, ?> region = cache.getRegion(path);
        long size = 0;

        String host = getHost();
        String nodeName = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_NAME);
        String gsHome = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_HOME);
        String fileName = buildFileName(host, nodeName, path);
        String headerName = toFileNamePart(path) + "_head.tsv";
        String filePath = gsHome + File.separatorChar + "export" + File.separatorChar;

        File f = new File(filePath);
        if (!f.exists()) {
            f.mkdirs();
        }
        String[] cols = null;
        CSVWriter writer = null;
        CSVWriter headerWriter = null;
        boolean queryFailed = false;
        String fieldName = null;
        Matcher match = null;
        if (region instanceof PartitionedRegion) {
            PartitionedRegion pr = (PartitionedRegion) region;
            PdxInstance pdx = null;
            for (BucketRegion br : pr.getDataStore().getAllLocalPrimaryBucketRegions()) {
                try {
                    // The query runs against this bucket alone, so each bucket's matches are
                    // written before the next bucket is queried.
                    SelectResults selectResults = br.query(condition);
                    List list = selectResults.asList();
                    for (int j = 0; j < list.size(); j++) {
                        size += 1;
                        pdx = (PdxInstance) list.get(j);
                        if (writer == null) {
                            List<String> fieldNames = new ArrayList<>(pdx.getFieldNames());
                            int len = fieldNames.size();
                            for (int i = len - 1; i >= 0; i--) {
                                fieldName = fieldNames.get(i);
                                if (StringUtils.isNotBlank(fieldName)) {
                                    match = EXCLUDE_HEADER.matcher(fieldName);
                                    if (match.matches()) {
                                        fieldNames.remove(i);
                                    }
                                }
                            }
                            try {
                                cols = new String[fieldNames.size()];
                                writer = new CSVWriter(filePath + fileName, fieldNames.toArray(cols));
                                headerWriter = new CSVWriter(filePath + headerName, fieldNames.toArray(cols), true);
                            } catch (IOException e) {
                                LogUtil.getCoreLog().error(e);
                                closeQuietly(writer);
                                return null;
                            }
                        }
                        try {
                            writer.write(PdxUtils.pdxToMap(pdx));
                        } catch (IOException e) {
                            LogUtil.getCoreLog().error(e);
                            size--;
                        }
                    }
                } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
                    LogUtil.getCoreLog().error(e);
                    queryFailed = true;
                    // The remaining buckets are not queried; the writers are still closed below
                    // before null is returned.
                    break;
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.getCoreLog().error(e);
                }
            }
            if (headerWriter != null) {
                try {
                    headerWriter.close();
                } catch (IOException e) {
                    LogUtil.getCoreLog().error(e);
                }
            }
            // A partly written data file may stay on local disk, but it is not uploaded.
            if (queryFailed) {
                return null;
            }
        }
        // a region with no matching rows still produces (empty) files
        if (writer == null) {
            cols = new String[0];
            try {
                new CSVWriter(filePath + fileName, cols).close();
                new CSVWriter(filePath + headerName, cols, true).close();
            } catch (IOException e) {
                LogUtil.getCoreLog().error(e);
                return null;
            }
        }
        ScpUtils.uploadFile(filePath + headerName, exportIP, exportPath, userName, passWord);
        ScpUtils.uploadFile(filePath + fileName, exportIP, exportPath, userName, passWord);

        Map<String, Object> map = new HashMap<>();
        map.put("host", host);
        map.put("filePath", filePath);
        map.put("fileName", fileName);
        map.put("size", size);
        return map;
    }

    /**
     * Tolerates null and logs a close failure instead of throwing, so it can be called on an error
     * path that is already returning.
     */
    private void closeQuietly(CSVWriter w) {
        if (w != null) {
            try {
                w.close();
            } catch (IOException e) {
                LogUtil.getCoreLog().error(e);
            }
        }
    }

    private String buildFileName(String host, String nodeName, String path) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(toFileNamePart(path)).append("-").append(toFileNamePart(nodeName)).append("@").append(toFileNamePart(host.replace(".", "_"))).append(".tsv");
        return sb.toString();
    }

    /**
     * Turns both kinds of path separator into underscores so the value can't add folders to a file
     * path: "a/b\c" becomes "a_b_c". Null is passed through as null.
     */
    private String toFileNamePart(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("/", "_").replace("\\", "_");
    }

    /**
     * On failure, the exception message is returned in place of an address, and it then shows up
     * in the file name and in the "host" entry.
     */
    private String getHost() {
        InetAddress addr = null;
        String ip = "";
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();
        } catch (Exception e) {
            ip = e.getMessage();
            LogUtil.getAppLog().error("get Ip error:", e);
        }
        return ip;
    }
}
