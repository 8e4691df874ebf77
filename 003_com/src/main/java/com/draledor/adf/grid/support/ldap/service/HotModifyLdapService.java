/*
 * Reloads the LDAP settings at runtime. The remote annotation asks for the call to run on the
 * servers. The properties are re-read first, and then four context-source beans are looked up by
 * name in the Spring context and refreshed in turn: the user source, the pooling source, the group
 * source and the auth source. The context is the one Spring hands over through
 * setApplicationContext.
 */
package com.draledor.adf.grid.support.ldap.service;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.support.ldap.LdapAuthContextSource;
import com.draledor.adf.grid.support.ldap.LdapConfigHelper;
import com.draledor.adf.grid.support.ldap.LdapPoolingContextSource;
import com.draledor.adf.grid.support.ldap.LdapUserContextSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 提供ldap动态修改功能
 */
@RemoteService(
		value = "HotModifyLdapService",
		securityCheckFlag = false
)
public class HotModifyLdapService implements ApplicationContextAware  {

	/**
	 * Set by Spring before any remote call arrives; reLoadLdap dereferences it without a null
	 * check.
	 */
	private ApplicationContext applicationContext;
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
	public boolean reLoadLdap(){
		//1.1 重载配置文件
		LdapConfigHelper.reloadProperties();
		//1.2 重基础配置
		LdapUserContextSource ldapUserContextSource = (LdapUserContextSource) applicationContext.getBean("ldapUserContextSource");
		ldapUserContextSource.ldapUserRefresh();
		LdapPoolingContextSource poolingContextSource = (LdapPoolingContextSource) applicationContext.getBean("poolingContextSource");
		poolingContextSource.refresh();
		// The group bean is cast to the same class as the user bean but is reset through
		// ldapGroupRefresh instead of ldapUserRefresh.
		LdapUserContextSource ldapGroupContextSource = (LdapUserContextSource) applicationContext.getBean("ldapGroupContextSource");
		ldapGroupContextSource.ldapGroupRefresh();
		LdapAuthContextSource ldapAuthContextSource = (LdapAuthContextSource) applicationContext.getBean("ldapAuthContextSource");
		ldapAuthContextSource.refresh();
		
		// Reached only when every lookup and refresh succeeded; an exception from a later step
		// propagates and leaves the earlier beans already refreshed.
		return true;
	}
}
