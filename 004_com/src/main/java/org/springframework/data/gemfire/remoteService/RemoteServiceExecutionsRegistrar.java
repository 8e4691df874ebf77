/*
 * Reads the package lists of @EnableRemoteServiceExecutions, scans them for interfaces annotated
 * with @RemoteServiceApi, and registers one bean definition per interface. Each definition uses
 * the static factory IBizExt.lookup, with the interface class as its only argument.
 */
package org.springframework.data.gemfire.remoteService;

import com.draledor.adf.IBizExt;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Does the work of @EnableRemoteServiceExecutions: scans the packages for @RemoteServiceApi
 * interfaces and defines, for each, a bean made by IBizExt.lookup(interface).
 */
public class RemoteServiceExecutionsRegistrar implements ImportBeanDefinitionRegistrar {

	@Override
	public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
		// Both attributes default to empty arrays, so the casts below never see null.
		Map<String, Object> attributes = metadata.getAnnotationAttributes(EnableRemoteServiceExecutions.class.getName());
		List<String> packages = new ArrayList<>();
		for (String p : (String[]) attributes.get("value")) {
			packages.add(p);
		}
		for (String p : (String[]) attributes.get("basePackages")) {
			packages.add(p);
		}
		// Only when both lists are empty; for an annotated class com.x.App the scan covers com.x.
		if (packages.isEmpty()) {
			packages.add(ClassUtils.getPackageName(metadata.getClassName()));
		}

		// The stock scanner accepts only concrete, independent classes, so without this override
		// no interface would ever be found. Passing false drops the default @Component filter,
		// which leaves the RemoteServiceApi filter as the only one.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
				return beanDefinition.getMetadata().isInterface();
			}
		};
		scanner.addIncludeFilter(new AnnotationTypeFilter(RemoteServiceApi.class));

		for (String p : packages) {
			for (BeanDefinition candidate : scanner.findCandidateComponents(p)) {
				Class<?> api = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
				RootBeanDefinition def = new RootBeanDefinition(IBizExt.class);
				def.setFactoryMethodName("lookup");
				// The interface class becomes the single argument of lookup. setTargetType tells
				// the container the bean's type before the factory runs, so injecting by the
				// interface type resolves to this bean.
				def.getConstructorArgumentValues().addGenericArgumentValue(api);
				def.setTargetType(api);
				// Bean names come from the simple name, e.g. AssetService becomes assetService.
				// Listing a package in both value and basePackages scans it twice and registers
				// the same name again, which the registry overrides or rejects according to its
				// settings.
				registry.registerBeanDefinition(StringUtils.uncapitalize(api.getSimpleName()), def);
			}
		}
	}
}
