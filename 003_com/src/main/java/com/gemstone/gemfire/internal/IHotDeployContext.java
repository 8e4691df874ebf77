package com.gemstone.gemfire.internal;

/**
 * Told when a jar is deployed to or undeployed from this member, so the program can load or
 * drop the jar's beans.
 */
public interface IHotDeployContext {

	void doDeploy(String jarFileName, JarClassLoader loader);

	void doUndeploy(String jarFileName);
}
