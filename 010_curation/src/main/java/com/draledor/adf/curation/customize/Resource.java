/*
 * Base class for templates: constructing one loads configuration. Its two helpers find the hook
 * jar among the arguments and register that jar's classes through ImportClassUtil.
 */
package com.draledor.adf.curation.customize;

import com.draledor.adf.curation.config.AutoConfigHelper;
import com.draledor.adf.curation.util.FileUtil;
import com.draledor.adf.curation.util.ImportClassUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public abstract class  Resource {
    public Resource(){
        AutoConfigHelper.init();
    }

    /**
     * 处理XML中hook的相关依赖
     * @param hookJar
     */
    final void processHookJar(String hookJar){
        if(StringUtils.isNotEmpty(hookJar)){
            File dependency = FileUtil.readFile(hookJar);
            ImportClassUtil.processImprotClassOfHook(dependency.getAbsolutePath());
        }
    }


    final String findHookJar(String... customizeXml){

        // Matches ".jar" anywhere in the text, so "lib/hook.jar" and also "a.jar.xml" qualify. The
        // first match is returned, or null when there is none.
        for (String obj : customizeXml) {
            if(obj.contains(".jar")){
               return obj;
            }
        }

        return null;
    }
}
