/*
 * Rebuilds the Lucene index of every region path in a curation definition. run connects
 * (configuration, logging, Spring context, grid pool), parses arguments into a fresh instance and
 * calls doCuration on it. doCuration loads the definition from -xml and -drl, opens the pool for
 * -gridId and asks the remote Lucene manager service to rebuild each path in turn, logging the
 * time each took.
 */
package com.draledor.adf;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.management.ILuceneManagerService;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import org.kohsuke.args4j.Option;

public class CurationIndex
{

    @Option(name = "-xml")
    private String xml = "unity/assetAll.xml";

    @Option(name = "-drl")
    private String drl = "unity/UnityAssetAll.drl";

    @Option(name = "-gridId")
    private String gridId = "curation";

    private void connect()
    {

        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");

        SpringBeanUtils.initContext(LauncherConfigure.class);
        ADFService adf = ADFContext.getBean(ADFService.class);
        // connect pool for use
        GridUtils.connect();

    }

    private void doCuration(CurationIndex param)
    {
        CurationDriver driver = CurationDriver.getInstance();
        CurationContext definition = driver.loadDefinition(param.xml, param.drl);
        // init gemfire
        GridUtils.getGemFirePool(gridId);

        ILuceneManagerService srv = IBiz.lookup(ILuceneManagerService.class);

        // Paths are rebuilt one after another; an exception from rebuildIndex propagates out of
        // forEachRemaining and skips the remaining paths.
        definition.regionDefineIterator().forEachRemaining((def) -> {
            long l0 = System.currentTimeMillis();
            LogUtil.getCoreLog().info("Build index for :{} ", new Object[]
            {
                def.path
            });
            srv.rebuildIndex(def.path);
            // Elapsed wall-clock milliseconds, e.g. started at 1000 and finished at 4500 gives
            // 3500.
            long cost = System.currentTimeMillis() - l0;

            LogUtil.getCoreLog().info("Path {} index build complete cost:{}", new Object[]
            {
                    def.path, cost
            });

        });
    }

    public static void main(String[] args)
    {
        CurationIndex test = new CurationIndex();
        test.run(args);
    }

    public void run(String[] args)
    {

        connect();
        // With no arguments the defaults are passed explicitly; they match the field defaults, so
        // gridId stays "curation" unless -gridId is given.
        String[] args2 = (args == null || args.length == 0)
                ? new String[] { "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl" }
                : args;
        CurationIndex laucher = new CurationIndex();
        CurationUtils.parseCommandLine(args2, laucher);
        laucher.doCuration(laucher);
    }

}
