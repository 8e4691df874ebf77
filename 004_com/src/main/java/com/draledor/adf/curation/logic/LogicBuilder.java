/*
 * Installs a logic jar for a view and creates its processor from it. createLoader clears earlier
 * _logic jars from the view's work directory, writes the given bytes as a new timestamped jar and
 * returns a class loader over that file. createProcessor then loads the named class through that
 * loader and instantiates it as an IEventProcessor.
 */
package com.draledor.adf.curation.logic;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LogicBuilder {

    public final static int batchSize = 5000;
    public final static String EXECUTE_JAR_DIR = "work/logicJars";

    /**
     * The class is loaded without initialising it until newInstance runs; it needs an accessible
     * no-argument constructor, and any failure, including a failed cast, is wrapped in
     * ADFException carrying the class name.
     */
    public final static IEventProcessor createProcessor(URLClassLoader loader, String executionClassName){
        try {
            IEventProcessor processor = (IEventProcessor) Class.forName(executionClassName, false, loader).newInstance();
            return processor;
        }catch (Exception e){
            throw new ADFException(executionClassName,e);
        }
    }

    public final static URLClassLoader createLoader(String viewPath, byte[] jarBytes){
        String logicFilePath = EXECUTE_JAR_DIR + GridPathNameUtil.escapePath(viewPath);
        File f = WorkPathHelper.verifyPath(logicFilePath);

        // Files whose names start with _logic are deleted before the new jar is written, so
        // earlier jars for this view are cleared first.
        File[] files = f.listFiles();
        String filePrefix = "_logic";
        if (files.length>0) {
            for(File file : files){
                if (StringUtils.startsWith(file.getName(), filePrefix)){
                    file.delete();
                    LogUtil.getCoreLog().info("Delete logic jar:{}", file.getAbsolutePath());
                }
            }
        }

        // The millisecond timestamp gives each written jar its own name within the directory.
        String fileName = filePrefix + DateUtil.format(new Date(),"yyyy_MM_dd_HH_mm_ss_SSS") + ".jar";
        File fn = new File(f, fileName);
        LogUtil.getCoreLog().info("Validation data write to file:{}", fn);
        try {
            try (FileOutputStream fo = new FileOutputStream(fn)) {
                fo.write(jarBytes);
            }

            // Parent is the calling thread's context loader, so classes absent from the jar, such
            // as IEventProcessor, resolve from the application side.
            URLClassLoader loader = new URLClassLoader(new URL[]{fn.toURI().toURL()}, Thread.currentThread().getContextClassLoader());

            LogUtil.getCoreLog().info("ClassLoader created on file:{} for view:{}", fn, viewPath);
            return loader;

        } catch (Exception e) {
           throw new ADFException(viewPath, e);
        }
    }
}
