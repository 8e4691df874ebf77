/*
 * Guards gfsh command execution for the principal given through init. Before a command runs,
 * preExecution lets it through only when grid authentication is off or when CommandsAccessDecide
 * accepts the principal, the command instance, the method and the parameter strings. After a list
 * or describe region command succeeds, postExecution asks GridStatusAccessDecide for a status
 * message. If one comes back, it is appended to the result footer and the command does not fail.
 * Unless init has been given a principal, every command is refused while authentication is
 * enabled.
 */
package com.draledor.adf.grid.security.credential;

import com.gemstone.gemfire.management.cli.Result;
import com.gemstone.gemfire.management.cli.interceptor.ADFAroundInterceptor;
import com.gemstone.gemfire.management.internal.cli.GfshParseResult;
import com.gemstone.gemfire.management.internal.cli.commands.RegionCommands;
import com.gemstone.gemfire.management.internal.cli.result.AbstractResultData;
import com.gemstone.gemfire.management.internal.cli.result.CommandResult;
import com.gemstone.gemfire.management.internal.cli.result.ResultData;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.CommandsAccessDecide;
import com.draledor.adf.grid.security.decide.GridStatusAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ADFGridCommandInteceptor implements ADFAroundInterceptor {

    /**
     * Filled from the principal's roles in init; roles build up if init is called more than once.
     */
    private Set<String> userRoles = Sets.newHashSet();

    private UsernamePrincipal_v3 principal = null;

    //invoke before execution.
    @Override
    public void preExecution(GfshParseResult parseResult) throws NotAuthorizedException {

        Map<String, String> paramValues = parseResult.getParamValueStrings();
        Object instance = parseResult.getInstance();
        Method method = parseResult.getMethod();
        CommandsAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(CommandsAccessDecide.class);

        boolean gridAuthenticateEnabled = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
        if (!gridAuthenticateEnabled) {
            return;
        }

        // A null principal, meaning init was never given one, falls through to the refusal.
        if (principal != null && accessDecide.decide(principal, instance, method, paramValues)) {
            return;
        }

        throw new NotAuthorizedException("Command not authorized exception.");
    }

    //after execution.
    @Override
    public void postExecution(GfshParseResult parseResult, Result paramResult) throws NotAuthorizedException {
        // Only these two RegionCommands methods get the grid-status check; any other command
        // returns untouched.
        List<String> supportMethods = Lists.newArrayList("listRegion", "describeRegion");
        Object instance = parseResult.getInstance();
        Method method = parseResult.getMethod();


        if (instance instanceof RegionCommands) {
            if (supportMethods.contains(method.getName())) {
                LogUtil.getCoreLog().debug("connect command invoked, Start to check grid status .");

                String regionPath = null;
                // Only describeRegion names a single region: its name parameter is escaped and
                // used for a per-region check. listRegion leaves regionPath null, which selects
                // the grid-wide check.
                if ("describeRegion".equals(method.getName())) {
                    Map<String, String> paramValues = parseResult.getParamValueStrings();
                    regionPath = paramValues.get("name");
                    regionPath = GridPathNameUtil.escapePath(regionPath);
                }

                Result.Status status = paramResult.getStatus();
                if (status == Result.Status.OK) {
                    if (paramResult instanceof CommandResult) {

                        GridStatusAccessDecide gridStatusAccessDecide = AccessDecideFactory.getAccessDecide(GridStatusAccessDecide.class);

                        String gridStatusCheckMessage = null;
                        if (StringUtils.isNotEmpty(regionPath)) {
                            gridStatusCheckMessage = gridStatusAccessDecide.decide(regionPath);
                        } else {
                            gridStatusCheckMessage = gridStatusAccessDecide.decide();
                        }
                        // A null message means the status is acceptable. A non-null one is
                        // appended as a warning: for example, footer " done " becomes "done\n
                        // DataStore Authorization Warning." followed by the message. stripToEmpty
                        // turns a null footer into an empty string first.
                        if (gridStatusCheckMessage != null) {
                            LogUtil.getAuditLog().info("DataStore Authorization Warn. Grid status invalid.{}", gridStatusCheckMessage);
                            CommandResult commandResult = (CommandResult) paramResult;
                            ResultData resultData = commandResult.getResultData();
                            // The footer can only be changed on AbstractResultData, so other
                            // result data types keep their output as it was.
                            if (resultData instanceof AbstractResultData) {
                                AbstractResultData rd = (AbstractResultData) resultData;
                                String footerText = rd.getFooter();
                                rd.setFooter(StringUtils.stripToEmpty(footerText) + "\n DataStore Authorization Warning." + gridStatusCheckMessage);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Stores the principal and copies its roles; a null principal leaves the existing state as it
     * was.
     */
    @Override
    public void init(UsernamePrincipal_v3 principal) {
        if (principal != null) {
            this.principal = principal;
            userRoles.addAll(principal.getRoles());
        }
    }
}
