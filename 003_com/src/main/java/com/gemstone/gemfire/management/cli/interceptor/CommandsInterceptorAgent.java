/*
 * Adapts the CLI around-interceptor hook to an optional ADFAroundInterceptor whose class name
 * comes from the distribution config. The constructor reads that name from the running cache,
 * loads and instantiates the class, and initialises it with the caller's UsernamePrincipal_v3
 * taken from the current access-control Subject. preExecution and postExecution forward to the
 * delegate only when one was created. Otherwise pre returns an info result and post passes the
 * command result through unchanged.
 */
package com.gemstone.gemfire.management.cli.interceptor;

import com.gemstone.gemfire.GemFireConfigException;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.distributed.internal.DistributionConfig;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.logging.LogService;
import com.gemstone.gemfire.management.cli.Result;
import com.gemstone.gemfire.management.internal.ResourceConstants;
import com.gemstone.gemfire.management.internal.cli.CliAroundInterceptor;
import com.gemstone.gemfire.management.internal.cli.GfshParseResult;
import com.gemstone.gemfire.management.internal.cli.result.ResultBuilder;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;

public class CommandsInterceptorAgent implements CliAroundInterceptor {

  private DistributionConfig config = null;
  private ADFAroundInterceptor interceptor  = null;

  public CommandsInterceptorAgent(){
    String interceptorKlass;
    try {
      // Needs a running cache of this implementation type; any exception while reading the config
      // makes the constructor return early with interceptor left null, so both hooks then do
      // nothing.
      config = ((GemFireCacheImpl) CacheFactory.getAnyInstance()).getDistributionManager().getConfig();
      interceptorKlass = config.getAttribute(ResourceConstants.RESORUCE_COMMANDS_INTERCEPTOR);
    }
    catch (Exception e){
      // no interceptor is used when none is configured
      return;
    }
    // Runs outside the try, so a class name that cannot be loaded or instantiated throws
    // GemFireConfigException out of the constructor, while a null or empty name just yields null.
    interceptor = getAroundInterceptor(interceptorKlass);
  }

	@Override
	public Result preExecution(GfshParseResult parseResult) throws NotAuthorizedException {
		if(interceptor!=null){
			interceptor.preExecution(parseResult);
		}
		// The same info result is returned whether or not a delegate ran; a denial can only come
		// as NotAuthorizedException thrown by the delegate.
		return ResultBuilder.createInfoResult("successful");
	}
	@Override
	public Result postExecution(GfshParseResult parseResult, Result result) throws NotAuthorizedException {
		if(interceptor!=null){
			interceptor.postExecution(parseResult,result);
		}
		// Hands back the command's own result; nothing the delegate does replaces it.
		return result;
	}

  private ADFAroundInterceptor getAroundInterceptor(String interceptorKlass){
    ADFAroundInterceptor aroundInterceptor = null;
    try {
    Class interceptorClass = null;
    // isNotEmpty treats null and empty names alike, so both leave interceptorClass null and the
    // method returns null below.
    if(StringUtils.isNotEmpty(interceptorKlass)) {
      interceptorClass = Class.forName(interceptorKlass);
    }
    if (interceptorClass == null)
      return null;
      // The class needs an accessible no-argument constructor, and the instance must implement
      // ADFAroundInterceptor; a failed cast is not among the caught exceptions.
      aroundInterceptor = (ADFAroundInterceptor) interceptorClass.newInstance();
      LogService.getLogger().info("Returning resource command-interceptor " + aroundInterceptor);
      // init runs once per agent, at construction, with the principal of the constructing thread's
      // Subject, which may be null.
      aroundInterceptor.init(getUserPrincipal());
      return aroundInterceptor;
    } catch (ClassNotFoundException e) {
      throw new GemFireConfigException("Error while configuring security-command-interceptor resource", e);
    } catch (InstantiationException e) {
      throw new GemFireConfigException("Error while configuring command-interceptor resource", e);
    } catch (IllegalAccessException e) {
      throw new GemFireConfigException("Error while configuring command-interceptor resource", e);
    }
  }

  /**
   * Returns the first UsernamePrincipal_v3 in the Subject bound to the current access-control
   * context, or null when there is no Subject or no such principal; with several, set iteration
   * order picks which.
   */
  private UsernamePrincipal_v3 getUserPrincipal(){
    AccessControlContext accessControlContext = AccessController.getContext();
    Subject subject = Subject.getSubject(accessControlContext);
    if(subject != null) {
      Set<Principal> userProcipalSet = subject.getPrincipals();
      if (userProcipalSet != null && !userProcipalSet.isEmpty()) {
        for (Principal principal : userProcipalSet) {
          if (principal instanceof UsernamePrincipal_v3) {
            return (UsernamePrincipal_v3) principal;
          }
        }
      }
    }
    return null;
  }

}
