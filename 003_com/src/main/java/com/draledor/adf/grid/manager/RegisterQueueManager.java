package com.draledor.adf.grid.manager;

import com.draledor.adf.grid.manager.register.RegisterEntry;
import com.draledor.adf.grid.master.domain.ActiveStatus;

/**
 * This is a queue of register entries, keyed by uid, that are handled later by a schedule.
 */
public interface RegisterQueueManager {


    /**
     * add single entry to queue
     *
     * @param uid
     */
    void offerAndSubmit(String uid);


    /**
     * add single entry to queue by uuid and status
     *
     * @param uid
     * @param status
     */
    void offerAndSubmit(String uid, ActiveStatus status);

    /**
     * add single entry to queue by entry
     *
     * @param registerEntry
     */
    void offerAndSubmit(RegisterEntry registerEntry);

    /**
     * start the schedule of this manager
     */
    void startSchedule();

    /**
     * start to schedule reading Queue and handle the entry
     */
    void startQueueSchedule();

}
