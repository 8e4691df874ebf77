/*
 * Holds one batch of keyed rows bound for a single server. Each row is an array of values in the
 * order of the columns array. Rows are appended with addRow, and reset moves the rows gathered so
 * far into a fresh chunk and empties this one, so buffering can carry on in the same object.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.pdx.PdxInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WriteChunk implements Cloneable {
    public boolean failedData;
    public String server;
    public transient String path;
    public transient HashSet<Integer> filters = new HashSet<>();

    private List<PdxKValue<String, Object[]>> kValueList = new ArrayList<PdxKValue<String, Object[]>>();
    private String[] columns;

    public WriteChunk(){

    }
    public WriteChunk(String[] columns) {
        this.columns = columns;
    }

    public Map<String, PdxInstance> toPdx() {

        return null;
    }

    /**
     * Returns the number of rows held after the append, e.g. 1 on the first call after a reset, so
     * a caller can compare it against a batch size.
     */
    public int addRow(PdxKValue<String, Object[]> kv) {
        kValueList.add(kv);
        return kValueList.size();
    }

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    public List<PdxKValue<String, Object[]>> getkValueList() {
        return kValueList;
    }

    public void setkValueList(List<PdxKValue<String, Object[]>> kValueList) {
        this.kValueList = kValueList;
    }

    /**
     * The rows are copied into a new list before the clear, so the returned chunk keeps them. path
     * and filters are not carried over, and failedData is false on the new chunk.
     */
    public WriteChunk reset(){
        WriteChunk chunk = new WriteChunk();
        chunk.server = this.server;
        chunk.kValueList = new ArrayList<>(kValueList);
        chunk.columns = this.columns;
        kValueList.clear();
        return chunk;
    }
}
