/*
 * Holds the mutable state shared by the steps of one processEvents batch. That state is a cache of
 * each region's latest history entry; the user, PDX instance and event being handled now; and the
 * region, operation and type of the last event that was not skipped. VerHistManager creates a
 * fresh instance per batch and sets the current fields before the steps that read them; nothing
 * here is synchronized.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxType;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class VerHistProcessLocalVars {
    /**
     * Keyed by the escaped region path. A value may carry a null VerHistValue when the VERHIST
     * entry was missing.
     */
    private Map<String, Entry<VerHistKey, VerHistValue>> mapRegionVerHist = new HashMap<>();

    private String currUser;

    /**
     * All null until the first PDX event, which therefore never matches them.
     */
    private String precedingRegion;
    private Operation precedingOperation;
    private PdxType precedingPdxType;

    private PdxInstance currentPdxInstance;
    private AsyncEvent currentEvent;

    public Map<String, Entry<VerHistKey, VerHistValue>> getMapRegionVerHist() {
        return mapRegionVerHist;
    }

    public void setMapRegionVerHist(Map<String, Entry<VerHistKey, VerHistValue>> mapRegionVerHist) {
        this.mapRegionVerHist = mapRegionVerHist;
    }

    public String getCurrUser() {
        return currUser;
    }

    public void setCurrUser(String currUser) {
        this.currUser = currUser;
    }

    public String getPrecedingRegion() {
        return precedingRegion;
    }

    public void setPrecedingRegion(String precedingRegion) {
        this.precedingRegion = precedingRegion;
    }

    public Operation getPrecedingOperation() {
        return precedingOperation;
    }

    public void setPrecedingOperation(Operation precedingOperation) {
        this.precedingOperation = precedingOperation;
    }

    public PdxType getPrecedingPdxType() {
        return precedingPdxType;
    }

    public void setPrecedingPdxType(PdxType precedingPdxType) {
        this.precedingPdxType = precedingPdxType;
    }

    public PdxInstance getCurrentPdxInstance() {
        return currentPdxInstance;
    }

    public void setCurrentPdxInstance(PdxInstance currentPdxInstance) {
        this.currentPdxInstance = currentPdxInstance;
    }

    public AsyncEvent getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(AsyncEvent currentEvent) {
        this.currentEvent = currentEvent;
    }
}
