/*
 * Loads two property files into the shared PropertiesUtil singleton, then looks up the version
 * through the class loader of this class.
 */
package com.draledor.adf.curation.config;

import com.draledor.adf.curation.util.PropertiesUtil;
import com.draledor.adf.curation.util.VersionUtils;

/**
 * Auto config helper
 * 查找、加载properties文件
 */
public class AutoConfigHelper {

    private static PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();

    /**
     * Runs on every Resource construction, because that constructor calls it without any guard.
     */
    public static void init(){
        //加载系统属性
        propertiesUtil.loadPropertyFile("velocity.properties");

        propertiesUtil.loadPropertyFile("system.properties");

        /**
         * 查找版本
         */
        VersionUtils.findVersion(AutoConfigHelper.class.getClassLoader());
    }
}
