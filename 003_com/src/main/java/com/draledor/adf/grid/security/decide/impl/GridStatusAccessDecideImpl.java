/*
 * Reports whether region paths are flagged invalid in the grid's object metadata; the messages
 * link this to a path duplicated in another grid. Both decide overloads return null when nothing
 * is invalid and a readable message otherwise, so callers must treat any non-null result as a
 * failed status. The metadata is obtained by executing a named member function on any server-side
 * member, and each step is logged to AccessControlMessageContext.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.common.GemfireUtil;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.data.GridObjectsMeta;
import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.decide.GridStatusAccessDecide;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;

import org.springframework.data.gemfire.function.execution.GemfireOnMemberFunctionTemplate;
import org.springframework.stereotype.Component;

/**
 * Component for Gemfire Grid Region meta data Status
 */
@Component
public class GridStatusAccessDecideImpl implements GridStatusAccessDecide {


    @Override
    public String decide() {
        StringBuilder sb = new StringBuilder();
        AccessControlMessageContext.startChapter(".1", "start to find invalid objects_meta data.");
        List<String> paths = getInvalidRegionPaths();
        AccessControlMessageContext.endChapter();
        // Checks all regions in one call. The message is a header line followed by the list's
        // toString; for example, a result holding /a and /b appends [/a, /b].
        if(paths != null && !paths.isEmpty()){
            AccessControlMessageContext.appendLine(".2 found invalid region path. Region Status Invalid.");
            sb.append("Duplicate regions with other grid.\n");
            sb.append(paths);
            return sb.toString();
        }
        AccessControlMessageContext.appendLine(".2 not found invalid region path. Region Status Valid.");
        return null;
    }

    /**
     * @param regionPath current region path
     * @return The status of the region
     */
    @Override
    public String decide(String regionPath) {
        StringBuilder sb = new StringBuilder();
        // Metadata is keyed by the path's REGION grid-object identity key, the same key the region
        // decider uses for its group permission check.
        String identityKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REGION, regionPath);
        AccessControlMessageContext.startChapter(".1", "start to get objects_meta data. identityKey={}", identityKey);
        GridObjectsMeta regionMeta = getRegionMetaByKey(identityKey);
        AccessControlMessageContext.endChapter();
        // A missing metadata record counts as valid; only an explicit INVALID status produces the
        // message.
        if( regionMeta != null && regionMeta.getValid() == ValidStatus.INVALID){
            AccessControlMessageContext.appendLine("region path is invalid, may be there is a duplicate path in other grid:region{}", regionPath);
            sb.append("region path is invalid, may be there is a duplicate path in other grid,\n path=").append(regionPath);
            return sb.toString();
        }
        AccessControlMessageContext.appendLine("Region path is valid. region:{}", regionPath);
        return null;
    }

    /**
     * Execute function
     * @return GridObjectsMeta the region metadata
     */
    private GridObjectsMeta getRegionMetaByKey(String identityKey) {
        GridObjectsMeta meta  =  null;
        // isLocatorSide always returns true, so the metadata is always read through the member
        // function.
        if(isLocatorSide()){
            meta = getRegionMetaByMemberFunction(identityKey);
        }

        return meta;
    }

    /**
     * @return GridObjectsMeta
     */
    private GridObjectsMeta  getRegionMetaByMemberFunction(String identityKey) {

        DistributedMember functionOnMember = GemfireUtil.getAnyMemberOnServerSide();
        // No server member raises an exception instead of returning null. A member that has no
        // matching record instead leads to null, and decide reports that as valid.
        if(functionOnMember != null){
            AccessControlMessageContext.appendLine(".1 find objects_meta data. member={}, identityKey={}", functionOnMember.getName(), identityKey);
            LogUtil.getCoreLog().trace("execute function {} on member:{}", "SecurityMemberFunction.getObjectMetaByKey", functionOnMember);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(functionOnMember);
            Object result =  functionTemplate.executeAndExtract("SecurityMemberFunction.getObjectMetaByKey", identityKey);
            LogUtil.getCoreLog().trace("execute function {} on member:{} , params: {}, result;{}", "SecurityMemberFunction.getObjectMetaByKey", functionOnMember, identityKey, result);
            // Any result that is not GridObjectsMeta, including null, is logged and returned as
            // not found.
            if(result instanceof GridObjectsMeta){
                AccessControlMessageContext.appendLine(".2 found objects_meta data. Data:{}", result);
                return (GridObjectsMeta) result;
            }
        }else{
            throw new NoAvailableServersException("no ds members found.");
        }
        AccessControlMessageContext.appendLine(".2 objects_meta data not found.");
        return null;
    }

    /**
     * @return List<String> invalid Regions names
     */
    private List<String> getInvalidRegionPaths() {
        // Because isLocatorSide returns true, the null return below is never reached.
        if(isLocatorSide()){
            return getInvalidRegionPathsByMemberFunction();
        }
        return null;
    }

    private List<String> getInvalidRegionPathsByMemberFunction() {
        DistributedMember functionOnMember = GemfireUtil.getAnyMemberOnServerSide();
        // Unlike the single-path lookup, a missing member does not throw here. It logs not found
        // and returns null, which the no-argument decide reports as all regions valid.
        if (functionOnMember != null) {
            AccessControlMessageContext.appendLine(".1 find invalid objects_meta data. member={}, identityKey={}", functionOnMember.getName());
            LogUtil.getCoreLog().debug("execute function {} on member:{}", "SecurityMemberFunction.listObjectMetaByKey", functionOnMember);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(functionOnMember);
            // Runs with no arguments. Whatever List comes back is returned through an unchecked
            // cast, so its element type is not verified here.
            Object result = functionTemplate.executeAndExtract("SecurityMemberFunction.listObjectMetaByKey");
            LogUtil.getCoreLog().debug("execute function {} on member:{} result;{}", "SecurityMemberFunction.listObjectMetaByKey", functionOnMember, result);
            if (result instanceof List) {
                AccessControlMessageContext.appendLine(".2 found invalid objects_meta data. Data:{}", result);
                return (List) result;
            }
        }
        AccessControlMessageContext.appendLine(".2 invalid objects_meta data not found.");
        return null;
    }
    private boolean isLocatorSide(){
        return true;
    }

    @Override
    public boolean enabled() {
        return true;
    }
}
