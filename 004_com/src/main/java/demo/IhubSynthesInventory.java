/*
 * Command-line program that sets up ADF config, logging and the Spring context, then runs the
 * curation defined by the IhubSynthesInventory XML and DRL files. main calls connect before
 * parsing args into CurationParam, then hands the parsed options to doCuration. There, a -type of
 * "I" triggers an interval create from the -time value, and every other type triggers a full
 * create.
 */
package demo;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import org.kohsuke.args4j.Option;

@EnableADF
public class IhubSynthesInventory {

    /**
     * Parsed from the command line by args4j. Defaults on the fields apply to any option left out.
     */
    public static class CurationParam {
        public static final String FULL = "F";
        public static final String INTERVAL = "I";
        @Option(name = "-writePath")
        private String writePath = "/unityview/assetAll2";

        @Option(name = "-type")
        private String type = FULL;

        /**
         * The value is in milliseconds. By default it is one hour before the parameter object is
         * created.
         */
        @Option(name = "-time")
        private long interval = System.currentTimeMillis() - 3600 * 1000L;

        @Override
        public String toString() {
            return "CurationParam{" + "writePath='" + writePath + '\'' + ", type='" + type + '\'' + ", interval="
                    + interval + '}';
        }
    }

    private void connect() {
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        // The @EnableADF annotation on this class is what the Spring context is built from. It is
        // started only after env.properties and the log4j setup are loaded.
        SpringBeanUtils.initContext(IhubSynthesInventory.class);

        ADFService service = ADFContext.getBean(ADFService.class);
    }

    private void doCuration(CurationParam argument) {
        LogUtil.getCoreLog().info("Start curation with parameter:{}", argument);

        CurationDriver driver = CurationDriver.getInstance();

        // Loading the definition pair and setting globalThreshold both happen before
        // initializeActorSystem, and the execute calls follow it.
        driver.loadDefinition("demo/snythes/IhubSynthesInventory.xml", "demo/snythes/IhubSynthesInventory.drl");

        driver.setProperty("globalThreshold", 200000);

        driver.initializeActorSystem();

        // Only an exact "I" selects the interval path. For example, "-type I -time 5000" calls
        // executeIntervalCreate(5000), while "-type F" or no -type at all runs executeFullCreate.
        if (CurationParam.INTERVAL.equals(argument.type)) {
            driver.executeIntervalCreate(argument.interval);
        } else {
            driver.executeFullCreate();
        }
    }

    public static void main(String[] args) {
        IhubSynthesInventory test = new IhubSynthesInventory();
        test.connect();

        CurationParam param = CurationUtils.parseCommandLine(args, CurationParam.class);

        test.doCuration(param);
    }
}
