/*
 * Remote service that switches the Aq on or off for a region, as a whole or for one
 * AsyncEventFilterType, and switches or reads the filter state for an event type. Each method
 * hands its arguments to AqManagerHelper, with enable and disable differing only in the true or
 * false flag. Toggles use ON_SERVERS so every server changes its own state. The aqEnabled queries
 * use ON_SERVER and read one server's answer.
 */
package com.draledor.adf.grid.support.management.service;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilterType;
import com.draledor.adf.grid.support.management.AqManagerHelper;

@RemoteService(securityCheckFlag = true, value = "AqManagerService")
public class AqManagerServiceImpl {
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void enableAq(@Path String regionName) {
        AqManagerHelper.enableAq(regionName, true);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void enableAq(@Path String regionName, AsyncEventFilterType eventType) {
        AqManagerHelper.enableAq(regionName, eventType, true);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void enableFilter(@Path String regionName, AsyncEventFilterType eventType) {
        // The helper receives only the event type, so filter state is set per event type and not
        // per region.
        AqManagerHelper.enableFilter(eventType, true);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void disableAq(@Path String regionName) {
        AqManagerHelper.enableAq(regionName, false);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void disableAq(@Path String regionName, AsyncEventFilterType eventType) {
        AqManagerHelper.enableAq(regionName, eventType, false);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void disableFilter(@Path String regionName, AsyncEventFilterType eventType) {
        AqManagerHelper.enableFilter(eventType, false);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean aqEnabled(@Path String regionName) {
        return AqManagerHelper.aqEnabled(regionName);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean aqEnabled(@Path String regionName, AsyncEventFilterType eventType) {
        return AqManagerHelper.aqEnabled(regionName, eventType);
    }

    /**
     * Unlike the aqEnabled queries this runs ON_SERVERS, so each server reports its own filter
     * state.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public boolean filterStatus(@Path String regionName, AsyncEventFilterType eventType) {
        return AqManagerHelper.filterEnabled(eventType);
    }
}
