/*
 * Creates a grid region path for every region in a curation definition. run connects
 * (configuration, logging, Spring context, grid pool and extra naming), parses arguments into a
 * fresh instance and calls doCuration on it. doCuration loads the definition from -xml and -drl
 * and passes each region path to PathUtil.createPath with -gridId and -dname.
 */
package com.draledor.adf;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import org.kohsuke.args4j.Option;

public class CurationPaths
{

    @Option(name = "-xml")
    private String xml = "unity/assetAll.xml";

    @Option(name = "-drl")
    private String drl = "unity/UnityAssetAll.drl";

    @Option(name = "-gridId")
    private String gridId = "curation";

    @Option(name = "-dname")
    private String dname = "curation";

    private void connect()
    {

        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");

        SpringBeanUtils.initContext(LauncherConfigure.class);
        ADFService adf = ADFContext.getBean(ADFService.class);
        // connect pool for use
        GridUtils.connect();
        GridUtils.processExtraNaming();

    }

    /**
     * A region path is created on the grid gridId for each region in the loaded definition, each on
     * the disk dname.
     */
    private void doCuration(CurationPaths param)
    {
        CurationDriver driver = CurationDriver.getInstance();
        CurationContext definition = driver.loadDefinition(param.xml, param.drl);
        // init gemfire
        GridUtils.getGemFirePool(gridId);

        definition.regionDefineIterator().forEachRemaining((def) -> {
            
            // The returned result is ignored, so a failed creation is only logged by PathUtil and
            // the loop goes on; an exception still stops it.
            PathUtil.createPath(gridId, def.path, dname);
        });
    }

    public static void main(String[] args)
    {
        CurationPaths test = new CurationPaths();
        test.run(args);
    }

    public void run(String[] args)
    {

        connect();
        // With no arguments the defaults are passed explicitly; gridId and dname stay "curation"
        // unless given.
        String[] args2 = (args == null || args.length == 0)
                ? new String[] { "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl" }
                : args;
        CurationPaths laucher = new CurationPaths();
        CurationUtils.parseCommandLine(args2, laucher);
        laucher.doCuration(laucher);
    }

}
