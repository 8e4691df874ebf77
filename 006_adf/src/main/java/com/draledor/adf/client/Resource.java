/*
 * Loads deploy.properties into the shared PropertiesUtil each time a subclass instance is
 * constructed.
 */
package com.draledor.adf.client;

import com.draledor.adf.util.PropertiesUtil;

abstract class Resource {

    private PropertiesUtil instance = PropertiesUtil.getInstance();

    Resource() {
        instance.loadPropertyFile("deploy.properties");
    }
}
