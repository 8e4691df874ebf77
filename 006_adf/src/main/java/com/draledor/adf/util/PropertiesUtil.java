package com.draledor.adf.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description properties util class
 */
public class PropertiesUtil {

    /**
     * Lazily created shared instance; getInstance has no synchronization, so two threads calling
     * it first may build separate instances.
     */
    private static PropertiesUtil instance = null;

    public static PropertiesUtil getInstance() {
        if (instance == null) {
            instance = new PropertiesUtil();
        }
        return instance;
    }


    Properties properties = new Properties();

    Log log = LogFactory.getLog(PropertiesUtil.class);

    /**
     * load property file from the classpath to Properties
     *
     * @param configFile
     */
    public void loadPropertyFile(String configFile) {
        // A null file name is ignored silently and loads nothing.
        if (configFile != null) {
            Properties prop = new Properties();
            // Resolved on the context class loader; a missing resource gives a null URL and
            // nothing is loaded.
            URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
            if (url == null) {
                log.error("Prop file not found on classpath:" + configFile);
                return;
            }
            log.info("Load prop file from:" + url.toString());
            try (InputStream in = url.openStream()) {
                prop.load(in);
                // Keys already present are overwritten, so a later file wins over an earlier one
                // for the same key.
                prop.forEach((k, v) -> {
                    this.setProperty(k.toString(), v);
                    // password values are not written to the log
                    log.info(k + "=" + (k.toString().toLowerCase().contains("password") ? "******" : v));
                });
                // The stream is closed when the try block exits, also when load throws.
            } catch (IOException e) {
                e.printStackTrace();
                log.error("PropertiesUtil eror:", e);
            }
        }
    }

    /***
     * set value to properties
     * @param property
     * @param value
     */
    public <T> void setProperty(String property, T value) {
        this.properties.put(property, value);
    }

    /***
     * get value from properties
     * @param key
     * @return
     */
    public String getProperty(String key) {
        Object o = this.properties.get(key);
        // A missing key yields the string "null", not a null reference, so callers cannot test the
        // result for null.
        return String.valueOf(o);
    }

    /**
     * get value from properties
     *
     * @param key
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> T getProperty(String key, Class<T> clazz) {
        Object o = this.properties.get(key);
        // Unchecked cast; a wrong clazz only fails later where the caller uses the value.
        return (T) o;
    }

    /***
     * get the properties
     * @return
     */
    public Properties getProperties() {
        // Returns the live backing Properties, so changes made by callers affect every user of
        // this instance.
        return properties;
    }
}
