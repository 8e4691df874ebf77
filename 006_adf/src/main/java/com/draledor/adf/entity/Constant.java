/*
 * Property keys that SpringXdService reads for the XD server address and login.
 */
package com.draledor.adf.entity;

public interface Constant {

    final static String XD_URL = "xd.url";
    final static String XD_USER = "xd.user";
    final static String XD_PASSWORD = "xd.password";

}
