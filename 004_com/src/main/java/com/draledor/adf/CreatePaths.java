/*
 * Command-line tool that creates a region path, with disk store dname, on grid gridId for each
 * name in the comma-separated -paths option, using PathUtil.createPath. run connects first
 * (configuration, logging, Spring context, grid pool), then parses arguments into a fresh instance
 * and calls its creatAll.
 */
package com.draledor.adf;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import org.kohsuke.args4j.Option;

/*
 * Add path for end user, manual 
 */
public class CreatePaths
{

    @Option(name = "-paths")
    private String pathString;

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

    }

    public void creatAll()
    {
        GridUtils.getGemFirePool(gridId);
        String[] paths = pathString.split(",");
        for (String path : paths)
        {
            // Each element is passed untrimmed, and the returned result is ignored. A failed path
            // does not stop the rest, and only successes are recorded locally by PathUtil.
            PathUtil.createPath(gridId, path,dname);
        }
    }

    public static void main(String[] args)
    {
        CreatePaths test = new CreatePaths();
        test.run(args);
    }

    public void run(String[] args)
    {
        connect();
        CreatePaths laucher = new CreatePaths();
        CurationUtils.parseCommandLine(args, laucher);
        laucher.creatAll();
    }

}
