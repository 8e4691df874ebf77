/*
 * Picks how a view's rule runner is built from the type in its stored definition. For "class", the
 * id itself is loaded as a class name and instantiated. Any other type, null included, compiles
 * the definition as rules through ViewRuleRunner.
 */
package com.draledor.adf.grid.view.builder;

import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewMetaHelper;
import com.draledor.adf.grid.view.domain.ViewLogicValue;

import org.springframework.beans.BeanUtils;

public class ViewRuleRunnerFactory {
	public static final String IMPL_CLASS = "class";
	public static final String IMPL_DRL = "drl";
	public static IViewRuleRunner createViewRuleRunner(String id){
	    ViewLogicValue vlv = ViewMetaHelper.getViewLogic(id);
	    if(vlv == null){
	    	throw new RuntimeException("View Logic definition not found for:" + id);
	    }
	    String impl = vlv.getTyp();
	    if(IMPL_CLASS.equals(impl)){
			try{
				// Needs a no-argument constructor. A missing class, a failed construction or a
				// class that is not an IViewRuleRunner all end in the logged RuntimeException
				// below.
				Object o = BeanUtils.instantiate(Class.forName(id));
				IViewRuleRunner r = (IViewRuleRunner)o;
				return r;
			}catch(Exception e){
				LogUtil.getCoreLog().info("Cannot create view rule runner instance from class: " + id, e);
				throw new RuntimeException("Cannot create view rule runner instance from class: " + id, e);
			}
	    }else{
	    	return new ViewRuleRunner(id);
	    }
	}
}
