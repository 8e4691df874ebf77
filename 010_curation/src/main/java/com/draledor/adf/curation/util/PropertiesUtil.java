package com.draledor.adf.curation.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesUtil {

	private static PropertiesUtil instance = null;
	
	/**
	 * Lazy and unsynchronized, so concurrent first calls may create separate instances.
	 */
	public static PropertiesUtil getInstance(){
		if(instance == null){
			instance = new PropertiesUtil();
		}
		return instance;
	}


    Properties properties = new Properties();
		
	Log log =LogFactory.getLog(PropertiesUtil.class);

	
	/**
	 * Loads a properties file from the classpath into these properties.
	 *
	 * @param configFile
	 */
	public void loadPropertyFile(String configFile) {
		if(configFile != null) {
			 Properties prop = new Properties(); 
			 URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
			 // url is null when configFile is missing.
			 if (url == null) {
				 log.error("PropertiesUtil eror: properties file not found: " + configFile);
				 return;
			 }
			 log.info("Load prop file from:" + url.toString());
			 try (InputStream in = url.openStream()) {
				 prop.load(in);
				 	prop.forEach((k,v)->{
						// Keys from several files go into one store, and a later file overwrites
						// earlier keys.
						setProperty(String.valueOf(k),v);
							log.info(k + "=" + v);
				 	});
				 in.close();
			} catch (IOException e) {
				e.printStackTrace();
				log.error("PropertiesUtil eror:", e);
			}
		}
	}

	/**
	 * Set properties.
	 * @param property
	 * @param value
	 * @param <T>
	 */
	public <T> void  setProperty(String property,T value){
		properties.put(property,value);
	}
	/**
	 * Get the properties.
	 * @param key
	 * @return java.lang.String
	 */
	public String getProperty (String key){
		Object o =properties.get(key);
		// Returns the text "null", not null, for missing keys.
		return String.valueOf(o);
	}

	/**
	 * Get the properties.
	 * @param key
	 * @param clazz
	 * @param <T>
	 * @return
	 */
	public <T> T getProperty(String key,Class<T> clazz){
		Object o =properties.get(key);
		// No conversion is done; the cast fails later if the stored type differs.
		return (T) o;
	}

	public Properties getProperties(){
		return  this.properties;
	}


}
