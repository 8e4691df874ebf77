package com.draledor.adf.grid.etl.cdc;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

/**
 * Client API of the change data capture service, TableComparisonCdcService on the data servers
 * (bean name tableComparisonCdcService). Called on a path with a set of FilterObjects, one per
 * record: the records whose value differs from the stored one are written.
 */
@RemoteServiceApi("tableComparisonCdcService")
public interface CdcService {

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	void execute();
}
