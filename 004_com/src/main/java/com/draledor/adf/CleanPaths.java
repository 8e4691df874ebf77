/*
 * Command-line tool that empties the grid paths named in the comma-separated -paths option,
 * removing every entry through the ADF service. run first loads configuration, logging, the Spring
 * context and the grid connection. It then parses arguments into a fresh instance and runs its
 * creatAll; adf is static so that fresh instance sees the service connect stored.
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
 * Remove all entries from the given paths, manual 
 */
public class CleanPaths
{

    @Option(name = "-paths")
    private String pathString;

    @Option(name = "-gridId")
    private String gridId = "curation";

    @Option(name = "-dname")
    private String dname = "curation";

    static ADFService adf;

    private void connect()
    {

        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(LauncherConfigure.class);
        adf = ADFContext.getBean(ADFService.class);
        // connect pool for use
        GridUtils.connect();

    }
    
   

    public void creatAll()
    {
        GridUtils.getGemFirePool(gridId);
        // Without -paths, pathString is null and split throws NullPointerException; elements are
        // not trimmed, so "a, b" passes " b".
        String[] paths = pathString.split(",");
        for (String path : paths)
        {
             adf.onPath(path).removeAll();
        }

    }

    public static void main(String[] args)
    {
        CleanPaths test = new CleanPaths();
        test.run(args);

    }

    public void run(String[] args)
    {
        connect();
        CleanPaths laucher = new CleanPaths();
        CurationUtils.parseCommandLine(args, laucher);
        laucher.creatAll();
    }

}
