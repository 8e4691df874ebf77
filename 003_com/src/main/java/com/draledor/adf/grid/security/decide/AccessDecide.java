package com.draledor.adf.grid.security.decide;

/**
 * this interface is to make a decide about the API invoker
 * has a right to access a resource
 *
 */
public interface AccessDecide {

	/**
	 * Implementations return false to stay out of use; AccessDecideFactory then fails instead of
	 * picking another bean.
	 */
	public boolean enabled();
	
	
}
