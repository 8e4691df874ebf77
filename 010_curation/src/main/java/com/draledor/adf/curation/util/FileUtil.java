/*
 * Moves files between the classpath, the output folder named by the file.storage.path property,
 * and deploy, source or project folders. Classpath resources are found through a class loader, and
 * readFile copies a resource held inside a jar to a temporary file so the caller gets a File on
 * disk. Generated text is written with the configured encoding and can be reformatted.
 * scriptGenerate, moveFile, moveSourceFile and goProjectFileWithXMLAndJava scan the top level of
 * the output folder and place each XML or Java file in a subfolder that the shared VOEntity maps
 * to that file name. Checked I/O errors are logged and not thrown.
 */
package com.draledor.adf.curation.util;

import com.draledor.adf.curation.entity.JobEntity;
import com.draledor.adf.curation.entity.VOEntity;
import com.draledor.adf.curation.formater.CodeFormater;
import com.draledor.adf.curation.formater.XmlFormater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

public class  FileUtil {
	
	static Log log =LogFactory.getLog(FileUtil.class);
	
	/**
	 * Resolves a classpath resource to a file.
	 *
	 * @param path
	 * @return java.io.File
	 */
	public static File readFile(String path){
		// Returns null for a null path, for a resource that cannot be found, and for a URI or I/O
		// error. Otherwise it returns the File where the resource sits on disk, or a temporary
		// copy of it.
		try {
			if(path == null ) {
				return null ;
			}
			// The thread's context class loader resolves path relative to the classpath roots, so
			// resources visible to the calling thread are found.
			URL url = Thread.currentThread().getContextClassLoader().getResource(path);
			if(url==null) {
				log.info(">>>>>>>not Found file "+url+" at ");
				return null;
			}
			log.info(">>>>>>>Found file "+url+" at ");
			// Resources unpacked on disk are used directly; entries inside a jar are copied, under
			// their own name, into a temporary folder.
			File theFile;
			if ("file".equals(url.getProtocol())) {
				theFile = new File(url.toURI());
			} else {
				File tempDir = Files.createTempDirectory("curation").toFile();
				tempDir.deleteOnExit();
				// Only the last path element is kept, so path curation/job.xml is copied to
				// <tempDir>/job.xml. A new temp folder on each call keeps two resources with the
				// same file name apart.
				theFile = new File(tempDir, new File(path).getName());
				// Registered after the folder, so at JVM exit the file is deleted first and the
				// folder is empty when its own turn comes.
				theFile.deleteOnExit();
				FileUtils.copyInputStreamToFile(url.openStream(), theFile);
			}
			return theFile;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			log.error("read file error[URISyntaxException].",e);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("read file error[IOException].",e);
		}
		return  null ;
	}

	/**
	 * Resolves a classpath resource to a file.
	 *
	 * @param path
	 * @return java.io.File
	 */
	public static File read(String path){
		// Use only for resources that sit as plain files on disk. For a jar: URL, new File(URI)
		// throws IllegalArgumentException, which reaches the caller.
		try{
			if(path == null) {
				return null;
			}
			URL url = Thread.currentThread().getContextClassLoader().getResource(path);
			if(url==null){
				log.info(">>>>>>>not Found file $file at " + url );
				return null;
			}
			log.info(">>>>>>>Found file $file at " + url );
			File theFile =new File(url.toURI());
			return theFile;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			log.error("read file error[URISyntaxException].",e);
		}
		return null ;

	}
	
	/**
	 *
	 * @param inputStream the source inputStream
	 * @param targetFileName
	 *
	 */
	public static void writeInnerFile(InputStream inputStream,String targetFileName){
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		String basepaht = propertiesUtil.getProperty("file.storage.path") ;
		try {
			// file.storage.path and targetFileName are joined with no separator, so base /out/ and
			// name a.xml give /out/a.xml. Missing parent folders are created and an existing file
			// is overwritten.
			FileUtils.copyInputStreamToFile(inputStream,new File(StringUtils.join(new String[] {basepaht,targetFileName})));
		} catch (IOException e) {
			e.printStackTrace();
			log.error("writer inner method[IOException].",e);
		}
		
	}
	/**
	 * 将项目内部文件拷贝至用户的家目录
	 *
	 * @param fromFile
	 * @param path
	 */
	public static void fromLoaclInnerToUserHome(String fromFile, String path) {
		// This uses the class's own loader, not the thread's. A missing resource leaves resource
		// null, and the exception that openStream then raises is caught and logged like any copy
		// error.
		URL resource = FileUtil.class.getClassLoader().getResource(fromFile);
		try {
			// path is the full target file path, not a folder.
			FileUtils.copyInputStreamToFile(resource.openStream(), new File(path));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("from local inner to user home[Exception].",e);
		}
	}
	/**
	 * @param fromFile the source file path.
	 * @param targetFileName
	 * 
	 */
	public static void loadFileToTarget(String fromFile,String targetFileName){
		// A missing resource leaves resource null, so toString on the next line throws
		// NullPointerException before the try is reached.
		URL resource = FileUtil.class.getClassLoader().getResource(fromFile);
		String filepath =resource.toString() ;
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		String basepaht = propertiesUtil.getProperty("file.storage.path") ;
		try {
			// The target is built as in writeInnerFile: base and name joined with no separator.
			FileUtils.copyInputStreamToFile(resource.openStream(),new File(StringUtils.join(new String[] {basepaht,targetFileName})));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("load file to target[Exception].",e);
		}
	}
	/**
	 * Write file for Stringbuffer.
	 *
	 * @param buffer
	 * @param fileName
	 * @param type
	 */
	public static void writeFile(StringBuffer buffer, String fileName, String type) {
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		CodeFormater codeFormater = CodeFormater.getInstance();
		XmlFormater xmlFormater = XmlFormater.getInstance();
		String basepaht = propertiesUtil.getProperty("file.storage.path");
		String encode = propertiesUtil.getProperty("file.encoding");
		// Boolean.valueOf accepts true in any letter case. Any other value, or an unset property,
		// turns formatting off.
		boolean fomater = Boolean.valueOf(propertiesUtil.getProperty("code.formater"));
		// Unlike writeInnerFile, this puts a slash between base and name, so /out and job.xml give
		// /out/job.xml.
		String path = StringUtils.join(new String[]{basepaht, "/", fileName});
		try {
			// The file is written first because both formatters work on the file at path. Type
			// java goes to CodeFormater, xml goes to XmlFormater, and any other type stays as
			// written.
			FileUtils.write(new File(path), buffer, encode);
			if (fomater && "java".equals(type)) {
				codeFormater.formatFile(path);
			}
			if (fomater && "xml".equals(type)) {
				xmlFormater.format(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
			log.error("writer file[IOException].",e);
		}

	}
	/**
	 * Write file for String.
	 *
	 * @param buffer
	 * @param path
	 */
	public static void writeFile(String buffer, String path){
		// path is used as given, not under file.storage.path. Only the encoding comes from the
		// properties, and nothing is formatted.
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		String encode = propertiesUtil.getProperty("file.encoding");
		try {
			FileUtils.write(new File(path), buffer, encode);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("writer file[IOException].",e);
		}
	}

	/**
	 *to generate the script.
	 */
	public static void scriptGenerate(String path) {
		// Only the direct entries of path are scanned; subfolders are skipped. listFiles returns
		// null when path is not a readable folder, and the loop then throws NullPointerException.
		File file = new File(path);
		File[] fArr = file.listFiles();
		VOEntity voEntity = VOEntity.getInstance();
		Map<String, String> nameMap = new HashMap<String, String>();
		for (File f : fArr) {
			if (f.isDirectory()) {
			} else {
				// This uses contains, not endsWith, so a name such as a.xml.bak also matches.
				if (f.getName().contains(".xml")) {
					String name = f.getName();
					// VOEntity gives a relative folder for a file name. With folder vo, Job.xml
					// becomes vo/Job; with no folder it is just Job.
					String str = (String) voEntity.get(name);
					if (StringUtils.isNotEmpty(str)) {
						name = StringUtils.join(new String[]{str, "/", name});
					}
					// replace takes the literal text, so only ".xml" is removed.
					String all = name.replace(".xml", "");
					// A folder value with a leading slash, such as /vo, would give /vo/Job. The
					// slash is dropped so the value stays relative.
					if (all.indexOf("/") == 0) {
						all = all.replaceFirst("/", "");
					}
					// The key is the file name without .xml and the value is the folder-qualified
					// name, e.g. Job -> vo/Job. The template reads this map.
					nameMap.put(f.getName().replace(".xml", ""), all);
				}

			}
		}
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		// Every scheduler setting comes from the properties. An unset one reaches the template as
		// the text null, because getProperty applies String.valueOf.
		String computingNode = propertiesUtil.getProperty("script.node");
		String launcherCommand = propertiesUtil.getProperty("script.launcherCommand");
		String partition = propertiesUtil.getProperty("script.partition");
		String waitJobDone = propertiesUtil.getProperty("script.waitJobDone");
		String proName = propertiesUtil.getProperty("project.name");
		String jarName = propertiesUtil.getProperty("jar.name");
		String moduleName = propertiesUtil.getProperty("script.module");

		VelocityContext context = new VelocityContext();
		JobEntity jobEntity = new JobEntity();
		jobEntity.setNameMap(nameMap);
		jobEntity.setComputingNode(computingNode);
		jobEntity.setPartition(partition);
		jobEntity.setLauncherCommand(launcherCommand);
		jobEntity.setWaitJobDone(waitJobDone);
		jobEntity.setJarName(jarName);
		jobEntity.setProject(proName);
		jobEntity.setModule(moduleName);
		context.put("jobEntity", jobEntity);
		// Renders template/job.vm with jobEntity as the only context entry.
		StringBuffer buffer = VelocityUtil.generateCEInstance(context, "template/job.vm");
		log.info(buffer);
		try {
			// This is written with the platform default encoding, not file.encoding, to
			// <path>/<project.name>_script.txt, e.g. out/demo_script.txt.
			FileUtils.write(new File(path + "/" + proName + "_script.txt"), buffer);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("to generate scripts[IOException].",e);
		}
	}

	public static void moveFile() {
		String path = PropertiesUtil.getInstance().getProperty("file.storage.path");
		String jarName = PropertiesUtil.getInstance().getProperty("jar.name");
		String deployPath = StringUtils.join(new String[]{path, "/deploy"});
		VOEntity voEntity = VOEntity.getInstance();
		File file = new File(path);
		File dFile = null;
		File[] fArr = file.listFiles();
		try {
			// The deploy folder is deleted before it is refilled, so files from earlier runs do
			// not linger. deleteDirectory does nothing when the folder is missing.
			FileUtils.deleteDirectory(new File(deployPath));
			for (File f : fArr) {
				if (f.isDirectory()) {
				} else {
					// XML files are copied and left in the output folder. Top-level jar files are
					// copied and then deleted, so they are moved.
					if (f.getName().contains(".xml")) {
						String str = (String) voEntity.get(f.getName());
						if (StringUtils.isNotEmpty(str)) {
							dFile = new File(StringUtils.join(new String[]{deployPath, "/", str}));
						} else {
							dFile = new File(deployPath);
						}
						if (!dFile.exists()) {
							// mkdir creates only the last folder level.
							dFile.mkdir();
						}
						FileUtils.copyFileToDirectory(f, dFile);
					}
					if (f.getName().contains(".jar")) {
						dFile = new File(deployPath);
						if (!dFile.exists()) {
							dFile.mkdir();
						}
						FileUtils.copyFileToDirectory(f, dFile);
						f.delete();
					}
				}
			}
			File jarF = new File(path + "/class/" + jarName + ".jar");
			if (jarF.isFile()) {
				dFile = new File(deployPath);
				FileUtils.copyFileToDirectory(jarF,dFile);
				jarF.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			log.error("move file[IOException].",e);
		}

	}

	public static void moveSourceFile() {
		String path = PropertiesUtil.getInstance().getProperty("file.storage.path");
		String goPath = PropertiesUtil.getInstance().getProperty("go.project.path");
		String sourcePath = StringUtils.join(new String[]{path, "/source"});
		VOEntity voEntity = VOEntity.getInstance();
		File file = new File(path);
		File targetFile = null;
		File[] fArr = file.listFiles();
		try {
			FileUtils.deleteDirectory(new File(sourcePath));
			for (File f : fArr) {
				if (f.isDirectory()) {
				} else {
					if (f.getName().contains(".xml")) {
						String str = (String) voEntity.get(f.getName());
						if (StringUtils.isNotEmpty(str)) {
							targetFile = new File(StringUtils.join(new String[]{sourcePath, "/", str}));
						} else {
							targetFile = new File(sourcePath);
						}
						if (!targetFile.exists()) {
							targetFile.mkdir();
						}
						FileUtils.copyFileToDirectory(f, targetFile);
						f.delete();
					}
					if (f.getName().contains(".java")) {
						// When VOEntity has no folder for a Java file, str is null.
						// StringUtils.join turns null into empty text, so the file lands directly
						// in source/.
						String str = (String) voEntity.get(f.getName());
						targetFile = new File(StringUtils.join(new String[]{sourcePath, "/", str}));
						if (!targetFile.exists()) {
							targetFile.mkdir();
						}
						FileUtils.copyFileToDirectory(f, targetFile);
						f.delete();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			log.error("moveSourceFile[IOException].",e);
		}

	}
	public static void goProjectFileWithXMLAndJava() {
		// This copies the same top-level XML and Java files into the project at go.project.path
		// and deletes nothing. Nothing there is cleared first, so existing files are replaced only
		// when the names match.
		String path = PropertiesUtil.getInstance().getProperty("file.storage.path");
		String goPath = PropertiesUtil.getInstance().getProperty("go.project.path");
		String sourcePath = StringUtils.join(new String[]{goPath, "/src/main"});
		VOEntity voEntity = VOEntity.getInstance();
		File file = new File(path);
		File targetFile = null;
		File[] fArr = file.listFiles();
		try {
			for (File f : fArr) {
				if (f.isDirectory()) {
				} else {
					if (f.getName().contains(".xml")) {
						String str = (String) voEntity.get(f.getName());
						if (StringUtils.isNotEmpty(str)) {
							targetFile = new File(StringUtils.join(new String[]{sourcePath, "/resources/curation/", str}));
						} else {
							targetFile = new File(StringUtils.join(new String[]{sourcePath, "/resources/curation/"}));
						}
						if (!targetFile.exists()) {
							targetFile.mkdir();
						}
						FileUtils.copyFileToDirectory(f, targetFile);
					}
					if (f.getName().contains(".java")) {
						String str = (String) voEntity.get(f.getName());
						// The VOEntity value becomes a subfolder of src/main/java, e.g. a/b gives
						// src/main/java/a/b. With no value, the file goes straight into
						// src/main/java.
						targetFile = new File(StringUtils.join(new String[]{sourcePath, "/java/", str}));
						if (!targetFile.exists()) {
							targetFile.mkdir();
						}
						FileUtils.copyFileToDirectory(f, targetFile);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			log.error("moveSourceFile[IOException].",e);
		}

	}

	public static String upperCase(String str){
		// job gives Job. Empty text throws StringIndexOutOfBoundsException and null throws
		// NullPointerException, while StringUtil.toUpperFristChar returns both unchanged.
		return  str.substring(0,1).toUpperCase() + str.substring(1);
	}
}
