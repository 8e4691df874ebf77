/*
 * Static entry point that hands any Spring ApplicationEvent to the DataStore singleton's
 * sendEvent.
 */
package com.draledor.adf.grid.events;

import com.draledor.adf.commands.DataStore;

import org.springframework.context.ApplicationEvent;

/**
 * Dispatch application event
 * 
 *
 */
public class EventDispatcher {
    public static final void sendEvent(ApplicationEvent e) {
        DataStore.getInstance().sendEvent(e);
    }
}
