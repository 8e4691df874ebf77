/*
 * Answers grid and group queries from the master's records under the name HostGridRemoteService.
 * Most methods pass straight through to the GridService field, which is named regionGridService.
 * listGridData and listGridAndStatus combine a grid-name listing with per-grid lookups.
 * validateGridId checks a grid name against its stored locators.
 */
package com.draledor.adf.grid.master.function;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.GridInfoAndStatus;
import com.draledor.adf.grid.master.service.GridService;
import com.draledor.adf.grid.master.service.GroupService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "HostGridRemoteService", securityCheckFlag = false)
public class HostGridRemoteService {
    public final static String RemoteServiceName = "HostGridRemoteService";

    @Autowired
    private GridService regionGridService;
    
    @Autowired
    private GroupService groupService;

    @RemoteMethod
    public List<String> listGridName() {
        return regionGridService.listGridName();
    }
    @RemoteMethod
    public List<String> listGridName(String group){
        // Only this group-filtered listing refuses non-master members; listGridData and
        // listGridAndStatus call the service's group listing directly and skip this guard.
        if(!ADFRuntime.getRuntime().isMaster()){
            throw new ADFException("Wrong invocation on current grid:"+ADFConfigHelper.getMemberName()+"/"+ADFRuntime.getRuntime().currentGridId());
        }
        return regionGridService.listGridName(group);
    }
    
    @RemoteMethod
    public GridInfo getGridData(String gridName) {
        return regionGridService.getGridData(gridName);
    }

    @RemoteMethod
	public List<String> listGroupName() {
		return groupService.listGroupName();
	}
    
    @RemoteMethod
	public List<GridInfo> listGridData(String groupName) {
		List<GridInfo> list = new ArrayList<GridInfo>();
		// Grids whose data lookup returns null are skipped, so the result can be shorter than the
		// name list.
		List<String> grids =  regionGridService.listGridName(groupName);
		for(String grid : grids){
			GridInfo item = regionGridService.getGridData(grid);
			if(item != null)
				list.add(item);			
		}
		
		return list; 
	}


    @RemoteMethod
    public GridInfoAndStatus getGridAndStatus(String gridName) {
        return regionGridService.getGridAndStatus(gridName);
    }

    @RemoteMethod
	public List<GridInfoAndStatus> listGridAndStatus(String group) {
		List<GridInfoAndStatus> list = new ArrayList<GridInfoAndStatus>();
		List<String> grids =  regionGridService.listGridName(group);
		// Same pattern as listGridData but with status; a grid whose lookup returns null is left
		// out.
		for(String grid : grids){
			GridInfoAndStatus item = regionGridService.getGridAndStatus(grid);
			if(item != null)
				list.add(item);			
		}
		
		return list; 
	}
    
    @RemoteMethod
    public boolean validateGridId(String gridName,String locators){
        // Returns false only when a grid of that name is stored with different locators, and an
        // unknown name is accepted. Example: stored locators "h1[10334]" against a call with
        // "h2[10334]" give false, and the same string gives true.
        GridInfoAndStatus gis =regionGridService.getGridAndStatus(gridName);
        if(gis!=null && gridName.equals(gis.getInfo().getGridName())){
            String oldLocators = gis.getInfo().getLocators();
            return locators.equals(oldLocators);
        }
        return true;
    }
}
