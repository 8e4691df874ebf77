package com.draledor.adf.grid.support.hotdeploy;

import com.gemstone.gemfire.internal.ClassPathLoader;
import com.gemstone.gemfire.internal.IHotDeployContext;
import com.gemstone.gemfire.internal.JarClassLoader;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Tells HotDeployContext about the jars GemFire's jar deployer deploys on a data server: those of
 * gfsh "deploy --jar" (DeployFunction) and those loaded again at start (deploy-working-dir). The
 * served GemFire calls no IHotDeployContext; its deployer only swaps ClassPathLoader's latest
 * loader list. So once a second that list is read: a jar with a new JarClassLoader goes to
 * doDeploy (which keeps it until the data server has started), a jar gone from it to doUndeploy.
 */
@Component
public class JarDeployWatcher implements InitializingBean, DisposableBean {

	private final IHotDeployContext context = new HotDeployContext();

	private Map<String, JarClassLoader> deployed = new HashMap<String, JarClassLoader>();

	private ScheduledExecutorService executor;

	@Override
	public void afterPropertiesSet() {
		if (!ADFRuntime.getRuntime().isDataStoreSide()) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ADF jar deploy watcher");
			t.setDaemon(true);
			return t;
		});
		executor.scheduleWithFixedDelay(this::scan, 0, 1, TimeUnit.SECONDS);
	}

	private void scan() {
		try {
			Map<String, JarClassLoader> current = new HashMap<String, JarClassLoader>();
			for (ClassLoader loader : ClassPathLoader.getLatest().getClassLoaders()) {
				if (loader instanceof JarClassLoader) {
					current.put(((JarClassLoader) loader).getJarName(), (JarClassLoader) loader);
				}
			}
			for (Map.Entry<String, JarClassLoader> e : current.entrySet()) {
				if (deployed.get(e.getKey()) != e.getValue()) {
					LogUtil.getCoreLog().info("Jar {} deployed.", e.getKey());
					context.doDeploy(e.getKey(), e.getValue());
				}
			}
			for (String jarName : deployed.keySet()) {
				if (!current.containsKey(jarName)) {
					LogUtil.getCoreLog().info("Jar {} undeployed.", jarName);
					context.doUndeploy(jarName);
				}
			}
			deployed = current;
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Jar deploy watch failed", e);
		}
	}

	@Override
	public void destroy() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
