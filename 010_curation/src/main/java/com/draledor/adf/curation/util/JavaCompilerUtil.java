/*
 * Compiles generated Java sources with the JDK's built-in compiler and packs the classes into a
 * jar through a platform shell script. CompilerJavaFile compiles the .java files directly inside
 * one folder and reports success as a boolean. When lib.path is a non-empty folder, it compiles
 * against every entry there plus the running classpath. JarGenerate copies jar.sh or jar.bat from
 * the classpath into the user's home template folder, marks it executable and runs it through
 * CmdExecute, which waits up to 60 seconds and throws ADFException on any failure.
 */
package com.draledor.adf.curation.util;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaCompilerUtil {
    /**
     * ToolProvider returns null on a runtime without a compiler, and the calls that use it then
     * fail with NullPointerException.
     */
    private  static JavaCompiler javaCompiler = null;
    static Log log =LogFactory.getLog(FileUtil.class);
    private  static JavaCompiler getInstance(){
        if(javaCompiler==null){
            // The second null check inside the lock stops two threads that both saw null from each
            // looking up the compiler.
            synchronized (JavaCompilerUtil.class){
                    if(javaCompiler ==null){
                        javaCompiler= ToolProvider.getSystemJavaCompiler();
                    }
            }
        }
        return javaCompiler;
    }

    /**
     * Compiles the java files of the input directory into the output directory.
     *
     * @param sourceFileInputPath
     * @param classFileOutputPath
     * @return boolean
     */
    public static boolean CompilerJavaFile(String sourceFileInputPath,String classFileOutputPath){
        File fInput = new File(sourceFileInputPath);
        File fOutput = new File(classFileOutputPath);

        // A missing input folder returns false before anything else. A missing output folder is
        // created, one level only.
        if(!fInput.exists()){
            return false;
        }
        if(!fOutput.exists()){
            fOutput.mkdir();
        }
        // Only the folder's direct entries are looked at, so sources in subfolders are not
        // compiled.
        File[] fArr= fInput.listFiles();
        List<File> fList = new ArrayList<File>();

        for (File file:fArr){
            String fileName=file.getName();
            // The text after the last dot must be exactly java. A.java matches and A.JAVA does
            // not. For a name with no dot, lastIndexOf gives -1, so the whole name is compared.
            if("java".equals(fileName.substring(fileName.lastIndexOf(".")+1))){
                fList.add(file);
            }
        }

        Iterable<String> options = null;
        PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
        String path = propertiesUtil.getProperty("lib.path");
        File file = new File(path);


        List<String> list = new ArrayList<String>();

        // The custom classpath is used only when lib.path is an existing folder that is not empty.
        // Otherwise javac gets only the -d option.
        if(file !=null && file.exists() && file.listFiles().length !=0){

            for(File ff : file.listFiles()){
                // Each entry is added as it is, jar or not. With /lib holding a.jar and b.jar on
                // Linux, the option becomes /lib/a.jar:/lib/b.jar:<java.class.path>.
                list.add(ff.getAbsolutePath());
            }

            // Every entry in lib.path and then the classpath the generator runs with, joined with
            // the OS path separator.
            list.add(System.getProperty("java.class.path"));
            String classPath = StringUtils.join(list,File.pathSeparator);
            options = Arrays.asList("-d",classFileOutputPath,"-classpath",classPath);
        }else{
            LogUtil.getCoreLog().warn("warn!!!, lib path[{}] not jar, please check.",path);
            options =Arrays.asList("-d",classFileOutputPath);
        }


        // Try-with-resources closes the file manager. Only that close can throw the IOException
        // caught here, and it is reported as a failed compile.
        try (StandardJavaFileManager fileManager = getInstance().getStandardFileManager(null,null,null)) {
            Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(fList);

            // call() runs the compile and returns true only when there were no errors. Extra
            // compiler output goes to System.err because the writer argument is null.
            return getInstance().getTask(null, fileManager, null, options, null, compilationUnits).call();
        } catch (IOException e) {
            log.error("close file manager[IOException].", e);
            return false;
        }

    }
    /**
     * Runs the command line with a 60 second timeout.
     * @param line
     */
    public static void CmdExecute(String line) {
      // CommandLine.parse splits the text on spaces and honours quotes, so a path containing
      // spaces must be quoted in line.
      CmdExecute(CommandLine.parse(line));
    }

    private static void CmdExecute(CommandLine cmdLine) {
      // Output and error text are collected in memory instead of going to the console.
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
      DefaultExecutor executor = new DefaultExecutor();
      ExecuteWatchdog watchdog = new ExecuteWatchdog(60000);
      executor.setWatchdog(watchdog);
      // Only exit code 0 counts as success; any other, a kill by the watchdog included, throws.
      executor.setExitValue(0);
      PumpStreamHandler streamHandler =
              new PumpStreamHandler(outputStream, errorStream);
      executor.setStreamHandler(streamHandler);
      try {
        // This blocks until the process ends or the watchdog kills it.
        executor.execute(cmdLine);

        String out = outputStream.toString("UTF-8");
        String err = errorStream.toString("UTF-8");

      } catch (Exception e) {
        e.printStackTrace();
          log.error("cmd execute[Exception].",e);
          // A command that fails, times out or cannot start fails the caller too.
          throw new ADFException("cmd execute failed: " + cmdLine, e);
      }
    }
    /**
     * to packge the class to jar.
     * @param jarName
     * @param path
     * @param hookName
     */
    public static void JarGenerate(String jarName,String path,String hookName){
        PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
        String home =  System.getProperties().getProperty("user.home") ;
        String cmdPath = null;
        String script =null;
        String sys= System.getProperties().getProperty("os.name");
        // Any os.name containing windows, in any letter case, picks the .bat script. Every other
        // system uses the shell script.
        if(sys.toLowerCase().contains("windows")){
           cmdPath =StringUtils.join(new String[]{home,"/template/jar.bat"});
           script ="jar.bat";
        } else {
            cmdPath =StringUtils.join(new String[]{home,"/template/jar.sh"});
            script ="jar.sh";
        }
        if(StringUtils.isEmpty(cmdPath)){
            return;
        }
        File cmdFile = new File(cmdPath);
        // The script is copied from the classpath on every call, replacing the copy under
        // home/template, and only then made executable. A failed copy is only logged, and the
        // command still runs with whatever file is at cmdPath.
        FileUtil.fromLoaclInnerToUserHome(script,cmdPath);
        cmdFile.setExecutable(true);
        // Each argument is added whole, so paths with spaces stay single arguments.
        CommandLine cmd = new CommandLine(cmdPath);
        cmd.addArgument(jarName, false);
        cmd.addArgument(path, false);
        cmd.addArgument(hookName, false);
        // The script receives its arguments in this order: jar name, folder, hook name.
        JavaCompilerUtil.CmdExecute(cmd);
    }
}
