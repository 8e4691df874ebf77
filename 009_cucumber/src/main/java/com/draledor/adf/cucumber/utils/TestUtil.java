package com.draledor.adf.cucumber.utils;

import com.draledor.adf.PathUtil;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public class TestUtil {
    @EnableADF
    public static class TestConfigure {
    }

    public final static ADFService connect() {
        // With no argument the group is "curation"; the group parameter below is not used by the
        // connection.
        return connect("curation");
    }

    public final static ADFService connect(String group) {
        // Config and logging must be loaded before the Spring context starts so the ADF beans can
        // see them.
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(TestConfigure.class);
        ADFService adf = ADFContext.getBean(ADFService.class);
        GridUtils.connect();
        return adf;
    }

    public final static void wainEnterKey() {
        Scanner scanner = new Scanner(System.in);
        scanner.nextLine();
    }

    public final static byte[] getBytes(String file) {
        // A file missing from the classpath gives a null URL, which is reported as an ADFException.
        URL url = Thread.currentThread().getContextClassLoader().getResource(file);
        if (url == null) {
            throw new ADFException(file, new FileNotFoundException(file));
        }

        LogUtil.getCoreLog().info("Load filr :{} from :{}", file, url.toString());

        InputStream in = null;
        byte[] bytes = null;
        try {
            in = url.openStream();
            // Reads until the end of the stream, since a resource may arrive in several chunks.
            bytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new ADFException(file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    static String randomDataGridId(String path, List<String> dataGridIds) {
        // The same path always maps to the same grid; an empty list causes division by zero.
        int hash = path.hashCode();
        int n = dataGridIds.size();
        int x = Math.abs(hash % n);
        return dataGridIds.get(x);
    }

    /**
     * Prepare the paths defined in the curation config on the given data grids.
     *
     * @param curationXmlPath
     * @param dataGridIds
     */
    public final static CurationContext preparePaths(String curationXmlPath, List<String> dataGridIds) {
        CurationDriver driver = CurationDriver.getInstance();

        CurationContext defintion = driver.loadDefinition(curationXmlPath, null);
        defintion.regionDefineIterator().forEachRemaining(def -> {
            // Each region is placed on the grid picked by hashing its path, so repeated runs put a
            // path on the same grid.
            String gridId = randomDataGridId(def.path, dataGridIds);
            PathUtil.createPath(gridId, def.path, "testDiskstore");
        });
        return defintion;
    }


}
