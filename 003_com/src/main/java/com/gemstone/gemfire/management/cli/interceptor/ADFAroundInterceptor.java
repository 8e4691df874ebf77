package com.gemstone.gemfire.management.cli.interceptor;

import com.gemstone.gemfire.management.cli.Result;
import com.gemstone.gemfire.management.internal.cli.GfshParseResult;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

public interface ADFAroundInterceptor {
	  /**
	   * This method will be called before invoking the method
	   * on Command.
	   *
	   * @param parseResult parse result for the command execution.
	   * @throws NotAuthorizedException if the pre-execution fails
	   */
	  public void preExecution(final GfshParseResult parseResult) throws NotAuthorizedException;

	  /**
	   * This method will be called after invoking the method
	   * on Command.
	   *
	   * @param parseResult parse result for the command execution.
	   * @param result result of the command execution.
	   * @throws NotAuthorizedException if the post-execution fails
	   */
	  public void postExecution(final GfshParseResult parseResult, Result result) throws NotAuthorizedException;
	  public void init(final UsernamePrincipal_v3 principal);
}
