/*
 * Runs one curation job from command-line options. run connects to the grid once per JVM, parses
 * arguments into a LauncherParam and calls doCuration. doCuration loads the XML and DRL definition
 * and the property file, starts the driver's actor system and runs exactly one driver operation.
 * That operation is chosen in a fixed order: a positive -topN first, then the -type codes I, CF
 * and Aggr, with anything else running a full create; toCommand applies the same order to build a
 * command object instead. optimizeCurationPlan is a separate entry that loads only the XML,
 * processes the properties and passes the definition to the WAN driver's analyzeAndShuffle.
 */
package com.draledor.adf;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.CurationWanDriver;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import java.util.Arrays;

import org.kohsuke.args4j.Option;

public class CurationLauncher
{

    public static class LauncherParam
    {
        /**
         * Type codes compare with case-sensitive equals against FULL, INTERVAL, CONDITION_FULL and
         * AGGREGATE. TOPN is never compared, so -type TopN without a positive -topN runs a full
         * create.
         */
        @Option(name = "-type")
        private String type = FULL;

        /**
         * The default is an epoch-millisecond instant one hour before this object is built: built
         * at 10:00 it is 09:00 (3600 * 1000L = 3,600,000 ms).
         */
        @Option(name = "-time")
        private long interval = System.currentTimeMillis() - 3600 * 1000L;

        @Option(name = "-xml")
        private String xml = "unity/assetAll.xml";

        @Option(name = "-drl")
        private String drl = "unity/UnityAssetAll.drl";

        @Option(name = "-config")
        private String configFile = "curation.properties";

        /**
         * Any value of zero or below means no top-N; a positive value overrides -type in both
         * toCommand and doCuration.
         */
        @Option(name = "-topN")
        private int topN = -1;

        /**
         * Used only for interval runs: null or empty selects a plain interval create, otherwise a
         * relation interval create over these paths.
         */
        @Option(name = "-paths")
        private String[] subPaths;

        @Option(name = "-condition")
        private String condition;

        @Option(name = "-filter")
        private String filter;

        @Option(name = "-runtime")
        private long runtime = 0;

        @Option(name = "-qaPaths")
        private String qaPaths;

        @Option(name = "-lucene")
        private boolean isUseLucene = false;

        @Option(name = "-agg")
        private String aggregateWay;

        public boolean isUseLucene()
        {
            return isUseLucene;
        }

        public String getQaPaths()
        {
            return qaPaths;
        }

        public String getType()
        {
            return type;
        }

        public long getInterval()
        {
            return interval;
        }

        public String getXml()
        {
            return xml;
        }

        public String getDrl()
        {
            return drl;
        }

        public String getConfigFile()
        {
            return configFile;
        }

        public int getTopN()
        {
            return topN;
        }

        public String[] getSubPaths()
        {
            return subPaths;
        }

        public long getRuntime()
        {
            return runtime;
        }

        public String getCondition()
        {
            return condition;
        }

        public String getFilter()
        {
            return filter;
        }

        public String getAggregateWay()
        {
            return aggregateWay;
        }

        /**
         * The type check is exact here, as in toCommand() and doCuration(), so "aggr" is not
         * reported as aggregate and runs as a full create.
         */
        public boolean isAggr()
        {
            return (AGGREGATE.equals(type));
        }

        public boolean isDelta()
        {
            return (INTERVAL.equals(type));
        }
        
        public Object toCommand(){
           
            // Follows doCuration's branch order, but the interval command ignores -paths and the
            // default branch passes condition, which may be null.
            if (topN > 0)
            {
                LogUtil.getCoreLog().info("Execute topN ");
                return new CurationOperations.TopN(topN);
            }
            else if (INTERVAL.equals(type))
            {
                LogUtil.getCoreLog().info("Execute interval :{} ");
                return new CurationOperations.IntervalDelta(interval);
            }
            else if (CONDITION_FULL.equals(type))
            {
                LogUtil.getCoreLog().info("Execute condition full create:{}");
                return new CurationOperations.FullCreate(condition);
            }
            else if (AGGREGATE.equals(type))
            {
                LogUtil.getCoreLog().info("Execute aggregate ");
                // topN is zero or below here because a positive value already returned a TopN
                // command.
                return new CurationOperations.Aggregate(topN, -1L, filter);
            }
            else
            {
                LogUtil.getCoreLog().info("Execute fullcreate :{} ");
                return new CurationOperations.FullCreate(condition);
            }
        }

        @Override
        public String toString()
        {
            // runtime and aggregateWay are not included.
            return new StringBuilder().append("LauncherParam{").append("type='").append(type).append('\'')
                    .append(", interval=").append(interval).append(", xml='").append(xml).append('\'').append(", drl='")
                    .append(drl).append('\'').append(", configFile='").append(configFile).append('\'')
                    .append(", topN=").append(topN).append(", subPaths=").append(Arrays.toString(subPaths))
                    .append(", condition='").append(condition).append('\'').append(", filter='").append(filter)
                    .append('\'').append(", qaPaths='").append(qaPaths).append('\'').append(", isUseLucene=")
                    .append(isUseLucene).append('}').toString();
        }
    }

    public static final String FULL = "F";

    public static final String INTERVAL = "I";

    public static final String TOPN = "TopN";

    public static final String CONDITION_FULL = "CF";

    public static final String AGGREGATE = "Aggr";
    
    
    /**
     * Set as soon as the first connect call starts; later calls, even after a first attempt that
     * threw, return without initializing again.
     */
    private static boolean flag = false;

    /**
     * synchronized so concurrent callers cannot both pass the flag check and initialize twice.
     */
    public synchronized static void connect()
    {
        if(flag){
            return;
        }
        
        flag = true;
        
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");

        SpringBeanUtils.initContext(LauncherConfigure.class);
        ADFService adf = ADFContext.getBean(ADFService.class);
        // connect pool for use
        GridUtils.connect();
        GridUtils.processExtraNaming();

    }

    private void doCuration(LauncherParam param)
    {
        CurationDriver driver = CurationDriver.getInstance();
        driver.loadDefinition(param.xml, param.drl);
        driver.loadPropertyFile(param.configFile);
        LogUtil.getCoreLog().info("Start curation with parameter:{}", new Object[]
        {
                param, driver.getProperties()
        });
        // Definition and properties are loaded, and logged, before the actor system starts and
        // before any execute call.
        driver.initializeActorSystem();
        if (param.topN > 0)
        {
            driver.executeTopN(param.topN);
        }
        else if (INTERVAL.equals(param.type))
        {
            if (param.subPaths == null || param.subPaths.length == 0)
            {
                driver.executeIntervalCreate(param.interval);
            }
            else
            {
                driver.executeRelationIntervalCreate(param.interval, param.subPaths);
            }
        }
        else if (CONDITION_FULL.equals(param.type))
        {
            driver.executeConditionFullCreate(param.condition);
        }
        else if (AGGREGATE.equals(param.type))
        {
            // This receives topN, which cannot be positive at this point, and the -filter option.
            driver.executeGroupBy(param.topN, false, param.filter);
        }
        else
        {
            driver.executeFullCreate();
        }

    }

    public void optimizeCurationPlan(LauncherParam param, boolean doDataShuffle)
    {
        CurationDriver driver = CurationDriver.getInstance();
        // Passes null for the DRL, so only the XML definition is loaded. processProperties is
        // called here directly, while doCuration calls initializeActorSystem instead.
        driver.loadDefinition(param.xml, null);
        driver.loadPropertyFile(param.configFile);
        LogUtil.getCoreLog().info("Start curation with parameter:{}", new Object[]
        {
                param, driver.getProperties()
        });
        driver.processProperties();
        CurationWanDriver wanDriver = new CurationWanDriver();
        wanDriver.analyzeAndShuffle(driver.definition, doDataShuffle);
    }

    public static void main(String[] args)
    {
        CurationLauncher test = new CurationLauncher();
        test.run(args);
    }

    public void run(String[] args)
    {

        connect();
        // With no arguments the defaults are passed explicitly and match the field defaults, so
        // type is F and a full create runs.
        String[] args2 = (args == null || args.length == 0)
                ? new String[] { "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl" }
                : args;
        LauncherParam param = new LauncherParam();
        CurationUtils.parseCommandLine(args2, param);
        CurationLauncher laucher = new CurationLauncher();
        laucher.doCuration(param);
    }

}
