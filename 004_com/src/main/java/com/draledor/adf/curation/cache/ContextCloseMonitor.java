/*
 * Spring listener that, on the server side only, closes the ComputingCache singleton when the
 * application context is closed and also when it is refreshed, dropping every region bucket. Other
 * events are ignored.
 */
package com.draledor.adf.curation.cache;

import com.draledor.adf.grid.support.context.ADFRuntime;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class ContextCloseMonitor implements ApplicationListener {

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if(event instanceof ApplicationContextEvent){
            ApplicationContextEvent e = (ApplicationContextEvent)event;
        }
        if(event instanceof ContextClosedEvent){
            if(ADFRuntime.getRuntime().isServerSide()) {
                ComputingCache cache = ComputingCache.getCache();
                cache.close();
            }

        }else if(event instanceof ContextRefreshedEvent){
            // A refresh empties the cache too, so regions are created again on the next getRegion
            // call.
            if(ADFRuntime.getRuntime().isServerSide()) {
                ComputingCache cache = ComputingCache.getCache();
                cache.close();
            }


        }

    }
}
