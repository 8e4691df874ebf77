package com.draledor.adf.grid.view.api;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteMethod.InvokeTypes;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.view.domain.ViewGroup;
import com.draledor.adf.grid.view.domain.ViewMeta;

import java.util.List;
import java.util.Map;

/**
 * Client API of the (v3) view definitions kept by ViewManagerService: each call runs on a server
 * of the grid that holds the path.
 */
@RemoteServiceApi("ViewManagerService")
public interface IViewMetaProvider {

	/**
	 * The union groups of the view.
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	List<ViewGroup> listUnionGroups(@Path String viewPath);

	/**
	 * The metas of every view that the raw path feeds.
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	List<ViewMeta> listViewMetas(@Path String rawPath);

	/**
	 * The metas of the view, one per union group.
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	List<ViewMeta> getViewMeta(@Path String viewPath);

	/**
	 * The columns of the raw path whose updates change the view.
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	String[] getInterestingColumns(@Path String viewPath, String rawPath);

	/**
	 * The deployed view rules: rule name to rule content.
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	Map<String, String> listRules();
}
