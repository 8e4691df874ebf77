/*
 * Runs the packaging steps that follow code generation, each driven by a property from the shared
 * PropertiesUtil. An optional hook jar is first copied into the class and lib directories. When
 * flagged, the generated sources are then compiled, the jar is built and moved, scripts are
 * written, and XML and Java files are copied to the project path. Source files are moved last.
 * Each optional step runs only when its property is exactly "true".
 */
package com.draledor.adf.curation.customize;

import com.draledor.adf.curation.util.FileUtil;
import com.draledor.adf.curation.util.JavaCompilerUtil;
import com.draledor.adf.curation.util.PropertiesUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class JarGenerateImpl implements JarGenerate {

    @Override
    public boolean jarGenerate(String hookJar) {
        /**
         * 生成jar包
         */
        PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
        String javaDictionary = propertiesUtil.getProperty("file.storage.path");
        // Compiled classes go into a "class" folder under the storage path. The hook jar is also
        // copied here, and its file name is passed to the jar step.
        String classPath = javaDictionary + "/class";
        String jarFlg = propertiesUtil.getProperty("generate.jar");
        String scriptFlg = propertiesUtil.getProperty("generate.script");

        String hookName = null;
        if(StringUtils.isNotEmpty(hookJar)){
            /**
             * 将hook jar包拷贝到class目录和lib目录下
             */
            String libPath = propertiesUtil.getProperty("lib.path");
            File file = FileUtil.readFile(hookJar);
            hookName = file.getName();

            try {
                FileUtils.copyFileToDirectory(file, new File(classPath));
                FileUtils.copyFileToDirectory(file, new File(libPath));
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.getCoreLog().error("error info hook-jar:{}",e);
                // A copy failure ends the method with false before any compile, script or move
                // step runs.
                return false;
            }
        }


        // Any value other than exactly "true", including null, skips compiling and jar building.
        if ("true".equals(jarFlg)) {
            String jarName = propertiesUtil.getProperty("jar.name");

            /**
             * 编译java文件，生成class文件
             */
            JavaCompilerUtil.CompilerJavaFile(javaDictionary, classPath);

            /**
             * 生成jar包
             */
            JavaCompilerUtil.JarGenerate(jarName, classPath, hookName);

            /**
             * 将生成好的jar包移动到指定文件夹
             */
            FileUtil.moveFile();
        }

        /**
         * 生成脚本文件
         */
        if ("true".equals(scriptFlg)) {
            FileUtil.scriptGenerate(javaDictionary);
        }

        /**
         * 将XML文件和JAVA文件拷贝到go.project路径下
         */
        String goProject = propertiesUtil.getProperty("go.project");
        if ("true".equals(goProject)) {
            FileUtil.goProjectFileWithXMLAndJava();
        }

        /**
         * 移动源文件
         */
        FileUtil.moveSourceFile();
        return true;
    }
}
