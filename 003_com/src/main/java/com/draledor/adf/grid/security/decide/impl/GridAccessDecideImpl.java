/*
 * Decides grid-level authentication for a user. For each role, it fetches the role's ALLOW and
 * DEPENDS_ON grid permission records from a server member and adds their operations to the
 * principal. The principal is changed as a side effect, and the final answer is read back from it:
 * DEPENDS_ON is checked first, then ALLOW, and either one grants access. Lookups go through a
 * remote member function, so a missing server member throws NoAvailableServersException out of
 * decide.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.auth.AuthKeyConstants.GridPermission;
import com.draledor.adf.grid.common.GemfireUtil;
import com.draledor.adf.grid.security.data.DataGridPermission;
import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.decide.GridAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.Set;

import org.springframework.data.gemfire.function.execution.GemfireOnMemberFunctionTemplate;
import org.springframework.stereotype.Component;

@Component
public class GridAccessDecideImpl implements GridAccessDecide {

    @Override
    public boolean decide(Set<String> userRoles, UsernamePrincipal_v3 principal) {
        // With a null principal nothing can be recorded, so the result stays false whatever the
        // records hold. An empty role set adds nothing, so the result then rests only on what the
        // principal already reports.
        boolean result = false;

        AccessControlMessageContext.appendLine(".1 start to check Grid Authentication Permission. include Grid-All/Depends-On");
        Iterator it = userRoles.iterator();
        AccessControlMessageContext.startChapter(".2", "start to check User roles one by one: {}", userRoles);
        while (it.hasNext()) {
            String role = (String) it.next();
            // Keys are built from the role and the permission name, so a role's ALLOW and
            // DEPENDS_ON records are stored under distinct keys.
            String identityKey = SecUtils.getGridRoleKey(role, GridPermission.ALLOW.name());
            // The ALLOW lookup is skipped entirely for a null principal, while the DEPENDS_ON
            // lookup below still runs remotely.
            if(principal != null) {
                AccessControlMessageContext.startChapter(".1", "start to get Grid-All permission. identityKey={}", identityKey);
                DataGridPermission dataGridPrivilege = getDataGridPrivilegeByKey(identityKey);
                AccessControlMessageContext.endChapter();

                if (dataGridPrivilege != null) {
                    AccessControlMessageContext.appendLine(".2 data Grid-All permission found.");

                    Set<String> gridOperations = dataGridPrivilege.getOperations();
                    AccessControlMessageContext.appendLine(".3 Get granted Grid-All from data permission. Operations={}", gridOperations, 1);
                    if(principal != null) {
                        // This is called for each role that has a record, so operations from
                        // several roles are all passed to the principal.
                        principal.addOperations(GridPermission.ALLOW, gridOperations);
                    }
                }
            }

            String identityKey2 = SecUtils.getGridRoleKey(role, GridPermission.DEPENDS_ON.name());
            AccessControlMessageContext.startChapter(".4", "start to get Depends-On permission. identityKey={}", identityKey2);
            DataGridPermission dataGridPrivilege = getDataGridPrivilegeByKey(identityKey2);
            AccessControlMessageContext.endChapter();

            //get grid depend-on permission
            if (dataGridPrivilege != null) {
                AccessControlMessageContext.appendLine(".5 data Depends-On permission found.");

                Set<String> gridOperations = dataGridPrivilege.getOperations();
                AccessControlMessageContext.appendLine(".3 Get granted Depends-On from data permission. Operations={}", gridOperations, 1);
                if(principal != null) {
                    principal.addOperations(GridPermission.DEPENDS_ON, gridOperations);
                }
            }

        }

        AccessControlMessageContext.endChapter();

        // DEPENDS_ON is tested before ALLOW only to choose the log lines; either permission alone
        // makes the result true.
        if(principal != null && principal.containsPermission(GridPermission.DEPENDS_ON)) {
            result  = true;
            AccessControlMessageContext.appendLine(".3 Depends-On grid permission found. Grid Authentication successful.");
        } else {
            AccessControlMessageContext.appendLine(".3 Depends-On grid permission not found.");

            if(principal != null && principal.containsPermission(GridPermission.ALLOW)) {
                result = true;
                AccessControlMessageContext.appendLine(".5 All grid permission found. Grid Authentication successful.");
            } else {
                AccessControlMessageContext.appendLine(".4 All grid permission not found.");
                AccessControlMessageContext.appendLine(".5 All/Depends-On permission not found. Grid Authentication unsuccessful.");
            }
        }

        return result;
    }

    /**
     * isLocatorSide returns true, so every key is looked up through the member function.
     */
    private DataGridPermission getDataGridPrivilegeByKey(String identityKey) {
        DataGridPermission dataGridPrivilege = null;

        if(isLocatorSide()) {
            dataGridPrivilege = getDataGridPrivilegeByMemberFunction(identityKey);
        } else {
            AccessControlMessageContext.appendLine(".2 data grid permission not found.identityKey={}", identityKey);
            return null;
        }

        return dataGridPrivilege;
    }

    /**
     * Runs SecurityMemberFunction.getDataGridPrivilegeByRegion on the server member found by
     * GemfireUtil. A result that is not a DataGridPermission, null included, becomes null, and
     * decide treats that as no record.
     */
    private DataGridPermission getDataGridPrivilegeByMemberFunction(String identityKey) {
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        AccessControlMessageContext.appendLine(".1 find grid permission. identityKey={}", identityKey);

        if(member != null) {
            LogUtil.getCoreLog().debug("execute function {} on member:{}", "SecurityMemberFunction.getDataGridPrivilegeByRegion", member);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
            Object result  = (DataGridPermission) functionTemplate.executeAndExtract("SecurityMemberFunction.getDataGridPrivilegeByRegion", identityKey);

            LogUtil.getCoreLog().debug("execute function {} on member:{} param:{}, result:{}", "SecurityMemberFunction.getDataGridPrivilegeByRegion", member, identityKey, result);

            if(result instanceof DataGridPermission) {
                AccessControlMessageContext.appendLine(".2 data grid permission found. Data:{}", result);
                return (DataGridPermission) result;
            } else {
                return null;
            }
        } else {
            throw new NoAvailableServersException("no members found.");
        }
    }

    private boolean isLocatorSide(){
        return true;
    }

    @Override
    public boolean enabled() {
        return true;
    }

}
