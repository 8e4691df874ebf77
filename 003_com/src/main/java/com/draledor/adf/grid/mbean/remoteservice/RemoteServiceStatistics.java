/*
 * Defines one GemFire statistics type with three long counters and wraps one atomic Statistics
 * instance of that type per service name. The type and the counter ids are built once in the
 * static block and shared by all instances. Each call to incTotalTime recomputes avgTime from the
 * current totals. A caller should therefore raise the hit count before the total time, or the
 * average will use the old count.
 */
package com.draledor.adf.grid.mbean.remoteservice;

import com.gemstone.gemfire.StatisticDescriptor;
import com.gemstone.gemfire.Statistics;
import com.gemstone.gemfire.StatisticsFactory;
import com.gemstone.gemfire.StatisticsType;
import com.gemstone.gemfire.StatisticsTypeFactory;
import com.gemstone.gemfire.internal.StatisticsTypeFactoryImpl;

public class RemoteServiceStatistics {
    private static final StatisticsType type;
    private final Statistics stats;

    private static final int hitCountId;
    private static final int totalTimeId;
    private static final int avgTimeId;

    static {
        final String statName = "RemoteServiceStatistics";
        final String statDescription = "Statistics about a RemoteService used description";

        final StatisticsTypeFactory f = StatisticsTypeFactoryImpl.singleton();

        type = f.createType(statName, statDescription,
                new StatisticDescriptor[] {
                        f.createLongCounter("hitCount","The hitCount number of call service ", "ops"),
                        f.createLongCounter("totalTime","The total Time of request ", "millisecond"),
                        f.createLongCounter("avgTime","The Avg Time of request ", "millisecond")});

        // Ids are looked up by name once here, so each get and inc call uses a plain int index.
        hitCountId = type.nameToId("hitCount");
        totalTimeId = type.nameToId("totalTime");
        avgTimeId = type.nameToId("avgTime");
    }

    public RemoteServiceStatistics(StatisticsFactory f, String name) {
        // Atomic statistics allow concurrent increments from several threads.
        this.stats = f.createAtomicStatistics(type, name);
    }

    public Long getHitCount() {
        return this.stats.getLong(hitCountId);
    }

    public void incHitCount(final long delta) {
        this.stats.incLong(hitCountId, delta);
    }

    public Long getTotalTime() {
        return this.stats.getLong(totalTimeId);
    }

    public void incTotalTime(final long delta) {
        this.stats.incLong(totalTimeId, delta);
        this.incAvgTime();
    }

    public Long getAvgTime() {
        return this.stats.getLong(avgTimeId);
    }

    public void incAvgTime() {
        // Skipped when either value is zero, so avgTime keeps its previous value, which is 0 at
        // first. Example: totalTime 250 and hitCount 3 give 250 / 3 = 83 by integer division.
        if(stats.getLong(totalTimeId) != 0 && stats.getLong(hitCountId) != 0){
            this.stats.setLong(avgTimeId, stats.getLong(totalTimeId) / stats.getLong(hitCountId));
        }
    }
}
