/*
 * Holds six string error codes, "100" through "105", as public static constants that nothing in
 * the class computes or checks.
 */
package com.draledor.adf.curation.exception;

/**
 * 异常层次
 *
 */
public class ProtocolLevel {
	public static final String ERR_LACK_XML="100";
	public static final String ERR_LACK_MAIN_REGION="101";
	public static final String ERR_LACK_VIEW_REGION="102";
	public static final String ERR_LACK_EXECUTION_CLASSNAME="103";
    public static final String ERR_PARSE_SCHEMA="104";
    public static final String ERR_XML="105";
    
}
