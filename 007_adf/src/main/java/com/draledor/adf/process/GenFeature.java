package com.draledor.adf.process;

/**
 * 
 * Generate feature interface
 *
 */
public interface GenFeature {
	
	/**
	 * Generate feature file without feature path and jar path
	 * Depend on the default properties setting
	 * 
	 * @param file
	 * 		excel file name.
	 * @param xml
	 * 		xml name.
	 * @param ticket
	 * 		ticket.
	 */
	public void genFeatureByExcel(String file, String xml, String ticket);
	
	/**
	 * Generate feature file with all the params
	 * 
	 * @param file
	 * 		excel file name.
	 * @param xml
	 * 		xml name.
	 * @param jar
	 * 		jar path.
	 * @param ticket
	 * 		ticket.
	 * @param feature
	 * 		feature path prefix, appended to the base feature path.
	 * @param compareFlg
	 * 		compare flag.
	 * @param countFlg
	 * 		count flag.
	 */
	public void genFeatureByExcel(String file, String xml, String jar, String ticket, String feature, boolean compareFlg, boolean countFlg);
	
	/**
	 * Generate feature file from the virtual table.
	 */
	public void genFeatureByVirtual();
}
