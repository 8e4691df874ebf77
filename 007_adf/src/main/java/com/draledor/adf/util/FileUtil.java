package com.draledor.adf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * IO unit
 *
 */
public class FileUtil {
	static Log log = LogFactory.getLog(FileUtil.class);

	/**
	 * Read file by inputstream
	 * 
	 * @param path
	 * 		target path.
	 * @return InputStream
	 */
	public static InputStream readFile(String path) {
		try {
			if(null == path) {
				return null;
			}
			// The path is resolved on the classpath, not the working directory; it returns null
			// when not found.
			URL url = Thread.currentThread().getContextClassLoader().getResource(path);
			if (null == url) {
				log.info(">>>>>>>not Found file "+ url +" at ");
				return null;
			} else {
				log.info(">>>>>>>Found file "+ url +" at ");
			}
			// The url is opened as a stream, so an entry inside a jar reads as well as a plain file.
			return url.openStream();
		} catch (IOException e) {
			e.printStackTrace();
			log.error("read file error[IOException].", e);
		}
		return null;
	}
	
	/**
	 * Read file by file
	 * 
	 * @param path
	 * 		target path.
	 * @return File
	 */
	public static File read(String path) {
		try {
			if(null == path) {
				return null;
			}
			URL url = Thread.currentThread().getContextClassLoader().getResource(path);
			if (null == url) {
				log.info(">>>>>>>not Found file $file at "+ url);
				return null;
			} else {
				log.info(">>>>>>>Found file $file at "+ url);
			}
			File theFile = new File(url.toURI());
			return theFile;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			log.error("read file error[URISyntaxException].", e);
		}
		return null;
	}
	
	/**
	 * write file
	 * 
	 * @param buffer
	 * 		buffer.
	 * @param fileName
	 * 		file name.
	 */
	public static void writeFile(StringBuffer buffer, String fileName) {
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		String basepath = propertiesUtil.getProperty("feature.path");
		String encode = propertiesUtil.getProperty("file.encoding");

		// This overload puts feature.path in front of fileName, while the String overload uses its
		// path exactly as given.
		String path = StringUtils.join(new String[]{basepath, "/", fileName });
		
		try {
			// FileUtils.write creates missing parent directories and overwrites the file.
			FileUtils.write(new File(path), buffer, encode);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("writer file[IOException].", e);
			throw new RuntimeException("writer file failed: " + path, e);
		}
	}
	
	/**
	 * write file
	 * 
	 * @param buffer
	 * 		buffer.
	 * @param path
	 * 		file name.
	 */
	public static void writeFile(String buffer, String path) {
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		String encode = propertiesUtil.getProperty("file.encoding");
		
		try {
			FileUtils.write(new File(path), buffer, encode);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("writer file[IOException].", e);
			throw new RuntimeException("writer file failed: " + path, e);
		}
	}
	
	/**
	 * upper case of a string
	 * 
	 * @param str
	 * 		input string.
	 * @return string
	 */
	public static String upperCase(String str) {
		// An empty string throws here, and so does null.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
