package com.draledor.adf.curation.customize;

/**
 * Template interface
 */
public interface Template {

    /**
     * XML文件编译
     * @param customizeXml
     * @return
     */
    boolean generateCEXML(String... customizeXml);

    /**
     * 生成JAVA文件
     * @param customizeXml
     * @return
     */
    boolean generateCEJavaCode(String... customizeXml);

    /**
     * 同时生成XML和JAVA文件
     * @param customizeXml
     * @return
     */
    boolean generateAll(String... customizeXml);

}
