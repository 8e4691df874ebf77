/*
 * Resolves one location pattern to class resources and turns each matching class into a scanned
 * bean definition. findCandidateComponents replaces the base package lookup: resources come from
 * the resource loader's pattern resolver, and each readable one is read as class metadata. A
 * definition is kept only if the class passes both the type filters and the definition check. The
 * jar name serves only the log and error messages.
 */
package com.draledor.adf.grid.support.hotdeploy;

import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.classreading.MetadataReader;

/**
 * Scanner of one hot-deployed jar. scan() is given resource patterns such as
 * "jar:file:/deploy/x.jar!/**&#47;*.class" rather than base packages, so only the classes of
 * that jar become candidates; the usual filters (@Component and its stereotypes) then apply.
 */
public class HotdeployBeanDefinitionScanner extends ClassPathBeanDefinitionScanner {

	private final String jarFileName;

	public HotdeployBeanDefinitionScanner(BeanDefinitionRegistry registry, String jarFileName) {
		super(registry);
		this.jarFileName = jarFileName;
	}

	@Override
	public Set<BeanDefinition> findCandidateComponents(String locationPattern) {
		// A LinkedHashSet keeps the order the resolver returned, so definitions are registered in
		// that order.
		Set<BeanDefinition> candidates = new LinkedHashSet<BeanDefinition>();
		try {
			Resource[] resources = ResourcePatternUtils.getResourcePatternResolver(getResourceLoader())
					.getResources(locationPattern);
			for (Resource resource : resources) {
				if (!resource.isReadable()) {
					continue;
				}
				MetadataReader reader = getMetadataReaderFactory().getMetadataReader(resource);
				if (isCandidateComponent(reader)) {
					ScannedGenericBeanDefinition sbd = new ScannedGenericBeanDefinition(reader);
					sbd.setResource(resource);
					sbd.setSource(resource);
					// Passing the type filters is not enough: this check on the definition's
					// metadata can still reject the class.
					if (isCandidateComponent(sbd)) {
						candidates.add(sbd);
					}
				}
			}
		} catch (IOException e) {
			// Any I/O failure aborts the whole scan with an unchecked exception, so no partial set
			// is returned.
			throw new BeanDefinitionStoreException("I/O failure while scanning " + locationPattern + " of jar "
					+ jarFileName, e);
		}
		LogUtil.getCoreLog().debug("Jar {} scanned, {} components found.", jarFileName, candidates.size());
		return candidates;
	}
}
