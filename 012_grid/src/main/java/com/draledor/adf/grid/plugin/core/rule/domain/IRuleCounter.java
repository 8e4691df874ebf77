package com.draledor.adf.grid.plugin.core.rule.domain;

import java.util.List;
import java.util.Map;

/**
 * Rule counters are defined by user, rule writer have to write rules to 
 * increase the counter, before execution completes, rule should provide 
 * report based on the counter and return back to client.
 * A counter is defined to count on region, specified columns in the region.
 */
public interface IRuleCounter {

	/**
	 * Keys are the column names being counted.
	 */
	public List<String> getKeys();

	/**
	 * define the keys from the user, these definition are from the user settings
	 * @param keys
	 */
	public void setKeys(List<String> keys);

	/**
	 * Defined the type for the counter
	 * @param type
	 */
	public void setType(String type);

	public String getType();

	/**
	 * Increase one count of the key
	 * @param key
	 */
	public void incOne(String key);


	/**
	 * Get the region related to this counter
	 * @return
	 */
	public String getRegionPath();

	/**
	 * @param regionPath
	 */
	public void setRegionPath(String regionPath);


	/**
	 * @param key
	 * @param cnt
	 */
	public void inc(String key, int cnt);


	/**
	 * get the counter mode<br>
	 * "aggregation"
	 * 
	 * @return
	 */
	public String getMode();

	/**
	 * @param mode
	 */
	public void setMode(String mode);


	public Map<String, String> getParams();

	/**
	 * @param params
	 */
	public void setParams(Map<String, String> params);

	/**
	 * Get one parameter, count logic may need some parameters to 
	 * check the column's value is good or bad
	 * @param key
	 * @return
	 */
	public String getParam(String key);
	
	/**
	 * get param as integer
	 * @param key
	 * @return
	 */
	public int getParamAsInt(String key);
	
	/**
	 * Returns defVal when the key is undefined; a defined non-integer value is still an error.
	 */
	public int getParamAsInt(String key, int defVal);


	/**
	 * Free-form state the rule keeps between records, for example the problem records.
	 */
	public Map getVars();

	/**
	 * The variables of the counter
	 * @param vars
	 */
	public void setVars(Map vars);

	/**
	 * The caller chooses T; no type check is done.
	 */
	public <T> T getVar(Object key);

	public void putVar(Object key, Object val);


	/**
	 * How to process current counter
	 * 
	 * @return
	 */
	public String getStep();

	/**
	 * @param step
	 */
	public void setStep(String step);

}
