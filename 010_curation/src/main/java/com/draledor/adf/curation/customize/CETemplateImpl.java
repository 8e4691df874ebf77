/*
 * Implements the three Template operations over one pipeline. The first argument containing ".jar"
 * is taken as the hook jar and its classes are loaded. Each remaining argument is parsed as a
 * customize XML through CurationSchemaUtil, and XML, Java code or both are built for it. The hook
 * jar is then passed to JarGenerateImpl once every build has succeeded. Configuration is loaded by
 * the Resource constructor before any of this runs, and the first failing build stops the loop and
 * skips jar generation.
 */
package com.draledor.adf.curation.customize;

import com.draledor.adf.curation.schema.Customize;
import com.draledor.adf.curation.util.CurationSchemaUtil;

/**
 * CE Template Impl
 * 可以生成XML或者Java代码，或者都生成；参数中的jar包作为hook jar处理
 */
public class CETemplateImpl extends Resource implements Template {

    /**
     * Calling super runs AutoConfigHelper.init, so the properties are loaded before any generate
     * method reads them.
     */
    public CETemplateImpl() {
        super();
    }

    @Override
    public boolean generateCEXML(String... customizeXml) {
        // This is null when no argument contains ".jar"; processHookJar then does nothing and
        // jarGenerate receives null.
        String hookJar = findHookJar(customizeXml);
        processHookJar(hookJar);
        boolean isGeneraXmlSuccess = true;
        for (String xml : customizeXml) {
            // Any argument containing ".jar" is treated as a jar rather than a schema. With two
            // jar arguments only the first becomes the hook, and the second is still skipped here.
            if (!xml.contains(".jar")) {
                Customize customize = CurationSchemaUtil.init(xml, "F");
                isGeneraXmlSuccess = customize.builderCEXml();
                if (!isGeneraXmlSuccess) {
                    break;
                }
            }
        }

        if (isGeneraXmlSuccess) {
            /**
             * 生成jar包
             */
            JarGenerate jarGenerate = new JarGenerateImpl();
            jarGenerate.jarGenerate(hookJar);
        }
        return isGeneraXmlSuccess;
    }

    @Override
    public boolean generateCEJavaCode(String... customizeXml) {
        String hookJar = findHookJar(customizeXml);
        processHookJar(hookJar);
        boolean isGeneratorJavaCodeSuccess = true;
        for (String xml : customizeXml) {
            if (!xml.contains(".jar")) {
                Customize customize = CurationSchemaUtil.init(xml, "F");
                isGeneratorJavaCodeSuccess = customize.builderCEJavaCode();
                if (!isGeneratorJavaCodeSuccess) {
                    break;
                }
            }
        }


        if (isGeneratorJavaCodeSuccess) {
            /**
             * 生成jar包
             */
            JarGenerate jarGenerate = new JarGenerateImpl();
            jarGenerate.jarGenerate(hookJar);
        }
        return isGeneratorJavaCodeSuccess;
    }

    @Override
    public boolean generateAll(String... customizeXml) {
        String hookJar = findHookJar(customizeXml);
        processHookJar(hookJar);
        boolean isGenerateSuccess = true;
        for (String xml : customizeXml) {
            if (!xml.contains(".jar")) {
                Customize customize = CurationSchemaUtil.init(xml, "F");
                isGenerateSuccess = customize.builderCEXml();
                if (!isGenerateSuccess) {
                    break;
                }
                // This overwrites the XML result. A Java code failure stops the loop and
                // therefore blocks the jar step.
                isGenerateSuccess = customize.builderCEJavaCode();
                if (!isGenerateSuccess) {
                    break;
                }
            }
        }


        if (isGenerateSuccess) {
            /**
             * 生成jar包
             */
            JarGenerate jarGenerate = new JarGenerateImpl();
            jarGenerate.jarGenerate(hookJar);
        }
        return true;
    }
}
