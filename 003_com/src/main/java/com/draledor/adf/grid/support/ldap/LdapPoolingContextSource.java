package com.draledor.adf.grid.support.ldap;

import org.springframework.ldap.pool.factory.PoolingContextSource;

/**
 * A pool of the connections of another context source (the users' search connections).
 */
public class LdapPoolingContextSource extends PoolingContextSource {

	/**
	 * Drops the idle pooled connections, so new ones are made with the current settings of the
	 * pooled source.
	 */
	public void refresh() {
		keyedObjectPool.clear();
	}
}
