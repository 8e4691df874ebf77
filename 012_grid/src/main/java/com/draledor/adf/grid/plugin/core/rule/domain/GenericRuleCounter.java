package com.draledor.adf.grid.plugin.core.rule.domain;

import com.draledor.adf.grid.common.ADFException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic rule counter implementation.<br>
 * Each counter is bound to one regionPath.<br>
 * Each counter is bound to one rule type.<br>
 */
public class GenericRuleCounter extends HashMap<String, Integer> implements Serializable, IRuleCounter {

	private static final long serialVersionUID = 4708330467116619366L;
	
	private List<String> keys = null;
	private String type = null;  //counter type
	private String regionPath = null;  //region related to this counter
	private String mode = null;			//counter mode
	private Map<String, String> params = new HashMap<String, String>();  //parameters defined
	private Map vars = new HashMap();   //variables like the problem records
	private String step = null;
	
	
	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getKeys()
	 */
	@Override
	public List<String> getKeys() {
		return keys;
	}

	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setKeys(java.util.List)
	 */
	@Override
	public void setKeys(List<String> keys) {
		//init the map, put keys and initial values to map
		List<String> trimmedKeys = new ArrayList<String>();
		for(String column : keys){
			// Re-calling setKeys resets listed keys to zero but leaves earlier keys in the map.
			this.put(column.trim(), 0);  
			trimmedKeys.add(column.trim());
		}
		this.keys = trimmedKeys;
	}
	
	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setType(java.lang.String)
	 */
	@Override
	public void setType(String type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getType()
	 */
	@Override
	public String getType() {
		return type;
	}
	
	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#incOne(java.lang.String)
	 */
	@Override
	public void incOne(String key) {
		// An unknown key gives get() null and unboxing throws NullPointerException; values are not
		// checked for int overflow.
		this.put(key, this.get(key) + 1);
	}
	
	/* (non-Javadoc)
	 * @see java.util.HashMap#toString()
	 */
	public String toString() {
		return "GenericRuleCounter [type=" + this.type + ", keys="
				+ this.keys + ", mode=" + this.mode + ", params=" + this.params + ", map=" + super.toString() + "]";
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getRegionPath()
	 */
	@Override
	public String getRegionPath() {
		return regionPath;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setRegionPath(java.lang.String)
	 */
	@Override
	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#inc(java.lang.String, int)
	 */
	@Override
	public void inc(String key, int cnt) {
		// Same rule as incOne: the key must already exist; a negative cnt decreases the count.
		this.put(key, this.get(key) + cnt);
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getMode()
	 */
	@Override
	public String getMode() {
		return mode;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setMode(java.lang.String)
	 */
	@Override
	public void setMode(String mode) {
		this.mode = mode;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getParams()
	 */
	@Override
	public Map<String, String> getParams() {
		return params;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setParams(java.util.Map)
	 */
	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getParam(java.lang.String)
	 */
	@Override
	public String getParam(String key) {
		return this.params.get(key);
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getParamAsInt(java.lang.String)
	 */
	@Override
	public int getParamAsInt(String key) {
		int ret = 0;
		// A missing key is an error here, unlike the overload with a default value.
		if (!this.params.containsKey(key)) {
			throw new ADFException("param ["+key+"] not defined for counter " + this.toString());
		}
		String s = this.getParam(key);
		try {
			// Only a base-10 int is accepted; "12" gives 12, while "1.5" or "" raise ADFException.
			ret = Integer.parseInt(s, 10);
		}catch(Exception e) {
			throw new ADFException("wrong param ["+key+"]=["+s+"] for counter " + this.toString());
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getParamAsInt(java.lang.String, int)
	 */
	@Override
	public int getParamAsInt(String key, int defVal) {
		int ret = defVal;
		// Uses the default only when the key is absent; a present but unparsable value still
		// throws.
		if (this.params.containsKey(key)) {
			String s = this.getParam(key);
			try {
				ret = Integer.parseInt(s, 10);
			}catch(Exception e) {
				throw new ADFException("wrong param ["+key+"]=["+s+"] for counter " + this.toString());
			}
		}  
		return ret;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getVars()
	 */
	@Override
	public Map getVars() {
		return vars;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setVars(java.util.Map)
	 */
	@Override
	public void setVars(Map vars) {
		this.vars = vars;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getVar(java.lang.Object)
	 */
	@Override
	public <T> T getVar(Object key) {
		// Unchecked cast; a wrong type argument fails with ClassCastException at the caller.
		return (T) vars.get(key);
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#putVar(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void putVar(Object key, Object val) {
		vars.put(key, val);
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#getStep()
	 */
	@Override
	public String getStep() {
		return step;
	}


	/* (non-Javadoc)
	 * @see com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter#setStep(java.lang.String)
	 */
	@Override
	public void setStep(String step) {
		this.step = step;
	}
	
	
}
