/*
 * Stand-in for a Spring XD 1.3 container (served by no registry): the part of it that runs the job
 * modules 014, 015 and 016. main runs one job: XdContainer <module> [--option=value ...], with its
 * LDAP directory on the port of ldap.url in ldap.properties.
 */
package com.draledor.adf.springxd;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.xd.module.options.spi.Mixin;

import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.ldap.LdapConfigHelper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The part of a Spring XD container that the job modules need (no container is served): its own
 * beans (xd-container.xml, with an in-memory LDAP directory that the grid logins of the modules are
 * checked against, user xd/xdpw), and each module's config/<module>.xml loaded as its child with the
 * options as properties, its job run through Spring Batch's launcher.
 */
public class XdContainer implements AutoCloseable {

	private final InMemoryDirectoryServer ldap;
	private final GenericXmlApplicationContext container = new GenericXmlApplicationContext();

	public XdContainer(int ldapPort) throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=adf,dc=local");
		cfg.addAdditionalBindCredentials("cn=admin,dc=adf,dc=local", "secret");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", ldapPort));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=adf,dc=local", "objectClass: domain", "dc: adf");
		ldap.add("dn: ou=users,dc=adf,dc=local", "objectClass: organizationalUnit", "ou: users");
		ldap.add("dn: ou=groups,dc=adf,dc=local", "objectClass: organizationalUnit", "ou: groups");
		ldap.add("dn: uid=xd,ou=users,dc=adf,dc=local", "objectClass: inetOrgPerson", "uid: xd", "cn: xd", "sn: xd",
				"userPassword: xdpw");
		ldap.startListening();

		Properties p = new Properties();
		p.setProperty("ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort());
		container.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("container", p));
		ADFContext.addChild(container);
		container.load(new ClassPathResource("xd-container.xml"));
		container.refresh();
	}

	/** Loads the module with the options as properties and runs its job, as the container does. */
	public JobExecution run(String module, Properties options) throws Exception {
		Properties all = new Properties();
		for (String line : IOUtils.readLines(new ClassPathResource("config/" + module + ".properties").getInputStream(), "UTF-8")) {
			if (line.startsWith("options_class=")) {
				// the defaults of the options class and its mixins, as their getters give them
				Class<?> meta = Class.forName(line.substring("options_class=".length()));
				defaults(meta, all);
				if (meta.getAnnotation(Mixin.class) != null) {
					for (Class<?> mixin : meta.getAnnotation(Mixin.class).value()) {
						defaults(mixin, all);
					}
				}
			}
		}
		all.putAll(options);
		try (GenericXmlApplicationContext child = new GenericXmlApplicationContext()) {
			child.setParent(container);
			child.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("options", all));
			PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
			placeholders.setEnvironment(child.getEnvironment());
			child.addBeanFactoryPostProcessor(placeholders);
			child.load(new ClassPathResource("config/" + module + ".xml"));
			child.refresh();
			return child.getBean(JobLauncher.class).run(child.getBean("job", Job.class),
					new JobParametersBuilder().addLong("run", System.nanoTime()).toJobParameters());
		}
	}

	private static void defaults(Class<?> options, Properties all) throws Exception {
		Object meta = options.newInstance();
		for (PropertyDescriptor d : Introspector.getBeanInfo(options).getPropertyDescriptors()) {
			if (d.getReadMethod() != null && d.getWriteMethod() != null && d.getReadMethod().invoke(meta) != null) {
				all.setProperty(d.getName(), String.valueOf(d.getReadMethod().invoke(meta)));
			}
		}
	}

	/** Runs the module's job with the options and prints its execution and steps; exits 0 when it completed. */
	public static void main(String[] args) throws Exception {
		Properties options = new Properties();
		for (int i = 1; i < args.length; i++) {
			String option = args[i].substring(2);
			options.setProperty(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
		}
		BatchStatus status;
		try (XdContainer container = new XdContainer(URI.create(LdapConfigHelper.getProperty(LdapConfigHelper.URL)).getPort())) {
			JobExecution run = container.run(args[0], options);
			System.out.println(run);
			for (StepExecution step : run.getStepExecutions()) {
				System.out.println(step.getSummary());
			}
			status = run.getStatus();
		}
		System.exit(status == BatchStatus.COMPLETED ? 0 : 1);
	}

	@Override
	public void close() {
		container.close();
		ldap.shutDown(true);
	}
}
