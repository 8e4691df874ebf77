/*
 * Logs one fixed message at info level on the core log each time Spring publishes a context
 * refresh event, and does nothing else.
 */
package com.draledor.adf.config.context;

import com.draledor.adf.grid.utils.LogUtil;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Called when the Spring application context is refreshed.
 */
public class ApplicationStartedListener implements ApplicationListener<ContextRefreshedEvent> {

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        LogUtil.getCoreLog().info("Compute Grid, no default connect");
    }
}
