/*
 * Works out the version string of the curation tool and keeps it in a static field for getVersion.
 * The adf.auto.curation.version system property wins. Without it, the version property of
 * adf-curation-version.properties is read through the given class loader, logged and stored in the
 * ADFConfigHelper configuration.
 */
package com.draledor.adf.curation.util;

import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class VersionUtils {

    /**
     * Empty until findVersion runs. After that it is never null, because defaultString turns a
     * null result into empty text.
     */
    private static String version = StringUtils.EMPTY;

    private static PropertiesUtil propertiesUtil = PropertiesUtil.getInstance() ;

    public static final String getVersion() {
        return version;
    }

    /**
     * Finds the curation version, from the system property or the version file.
     *
     * @param loader
     * @return the version
     */
    public static final String findVersion(ClassLoader loader){
        String versionNo    = System.getProperty("adf.auto.curation.version");
        if(StringUtils.isEmpty(versionNo)){
             versionNo      = findVersion("adf-curation-version.properties",loader);
             // The compute version is read from PropertiesUtil only to be logged. It shows the
             // text null when no loaded properties file set it.
             String ceNo    = propertiesUtil.getProperty("adf.compute.version");
           LogUtil.getCoreLog().info("It is currently supported by the compute engine version:{}",ceNo);
        }
        version = StringUtils.defaultString(versionNo);
        // The field gets empty text in place of null, but the raw value is returned. It is null
        // when neither source has a version.
        return versionNo;
    }

    private static final String findVersion(String propertyFile,ClassLoader loader){
        String version = null;
        // A missing file leaves version null and logs nothing.
        URL url = loader.getResource(propertyFile);
        if(url != null) {
            LogUtil.getCoreLog().info("Found version define file:{}",url.toString());
            try {
                Properties prop = new Properties();
                try(InputStream in = url.openStream()) {
                    prop.load(in);
                }
                version= prop.getProperty("version");
                // Line breaks are removed only from the logged copy; the stored and returned
                // version keeps them.
                String  logVersion=StringUtils.replacePattern(version, "[\r\n]", "");
                LogUtil.getCoreLog().info("Found version:{}",logVersion);
                ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.ADF_VERSION_NO,version);
            } catch (IOException e) {
                LogUtil.getCoreLog().error(e);
            }
        }
        return version;
    }

}
