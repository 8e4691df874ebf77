/*
 * Spring event for the locator lifecycle. Its source carries one of the STARTED or STOPPED
 * strings, which LocatorStartupListener compares against getSource().
 */
package com.draledor.adf.grid.events;

import org.springframework.context.ApplicationEvent;

/**
 * ADF Locator Event
 * 
 *
 */
public class LocatorEvent extends ApplicationEvent {
    private static final long serialVersionUID = 3314943764435872076L;

    public static final String STARTED = "STARTED";
    public static final String STOPPED = "STOPPED";

    public LocatorEvent(Object source) {
        super(source);
    }

}
