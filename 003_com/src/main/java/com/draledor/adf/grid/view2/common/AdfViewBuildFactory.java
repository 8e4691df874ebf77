/*
 * Eagerly created singleton handing out one shared ViewPreDefineImpl; every preDefine call returns
 * that same instance, so any state it holds is shared by all callers.
 */
package com.draledor.adf.grid.view2.common;

import com.draledor.adf.grid.view2.predefine.IViewPreDefine;
import com.draledor.adf.grid.view2.predefine.impl.ViewPreDefineImpl;

public final class AdfViewBuildFactory {

	private static final AdfViewBuildFactory _INS 	=	new AdfViewBuildFactory();
	private static final IViewPreDefine _PREDEFINE 	= new ViewPreDefineImpl();
	
	private AdfViewBuildFactory(){}
	
	public static AdfViewBuildFactory getInstance(){
		return _INS;
	}
	
	public IViewPreDefine preDefine(){
		return _PREDEFINE;
	}
	
	
}
