/*
 * Sends a permission-sync attempt for a named object in one of two ways: synchronously, as a
 * remote function run on one server-side member, or asynchronously, through a callback the caller
 * supplies. Callers share the single instance returned by getAttempt, which is created eagerly.
 */
package com.draledor.adf.grid.security.manager;

import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.common.GemfireUtil;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.utils.LogUtil;

import org.springframework.data.gemfire.function.execution.GemfireOnMemberFunctionTemplate;

public class PermissionSyncAttempt
{
    private static PermissionSyncAttempt attempt = new PermissionSyncAttempt();

    public static PermissionSyncAttempt getAttempt()
    {
        return attempt;
    }

    public boolean tryingOnFunction(String objName, GridObjectType objType)
    {
        // A null member means no server-side member could be found, and that ends in
        // NoAvailableServersException rather than a false return, so callers must tell a denial
        // apart from a missing server.
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        if (member != null) {
            LogUtil.getCoreLog().debug("execute function {} on member:{}", "SecurityMemberFunction.attemptPermissionSync", member);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
            // The remote function gets objName and objType as its two arguments, and the extracted
            // value is cast and unboxed to boolean.
            boolean result = (boolean) functionTemplate.executeAndExtract("SecurityMemberFunction.attemptPermissionSync", objName, objType);
            LogUtil.getCoreLog().debug("execute function {} on member:{} param1:{}, param2:{}, result:{}", "SecurityMemberFunction.attemptPermissionSync", member, objName, objType, result);
            return result;
        } else {
            throw new NoAvailableServersException("no members found.");
        }
    }

    public boolean trying(String objName, GridObjectType objType, AttemptCallback callback)
    {
        LogUtil.getCoreLog().debug("attempt may put into queue. type={}, objName={}", objType, objName);
        // Returns false when the callback is null, is disabled or refuses the request in
        // processAsync; only an accepted hand-off gives true.
        if (callback != null && callback.enabled()) {
            if (callback.processAsync(objName, objType)) {
                LogUtil.getCoreLog().debug("attempt put into queue successfully . type={}, objName={}", objType, objName);
                return true;
            }
        }
        return false;
    }

}
