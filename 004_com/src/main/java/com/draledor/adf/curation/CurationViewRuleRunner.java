/*
 * Compiles one Drools rule file, given as bytes or loaded from the classpath, into a KieContainer
 * when constructed, and then applies its rules to messages. Each processOne call opens a new
 * session from that container with the shared session configuration, inserts the message, fires
 * all rules and disposes the session.
 */
package com.draledor.adf.curation;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.builder.IViewRuleRunner;
import com.draledor.adf.grid.view.builder.ViewRuleProcessOneMessage;
import com.draledor.adf.grid.view.domain.ViewLogicValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.drools.core.SessionConfiguration;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.io.Resource;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.KieSessionConfiguration;
import org.kie.internal.io.ResourceFactory;

public class CurationViewRuleRunner implements IViewRuleRunner {

	private KieServices kieServices = null;
	private KieContainer kieContainer = null;
	private KieSessionConfiguration kieSessionConf = null;

	/**
	 * The rules are loaded from the classpath resource with this name.
	 */
	public CurationViewRuleRunner(String fileName) {
		this(fileName, null);
	}

	public CurationViewRuleRunner(String fileName, byte[] drlBytes) {
		// Only logs a warning; construction still goes on to load and compile.
		if (StringUtils.isEmpty(fileName) && drlBytes == null) {
			LogUtil.getCoreLog().warn("Drl file param is blank,make sure this is aggregator or someting is wrong");
		}
		createViewRuleRunnerFromRegion(fileName, drlBytes);
	}


	/**
	 * When drlBytes is null, the resource named id is read fully from the context class loader.
	 * Any failure, including a missing resource whose URL is null, becomes an ADFException naming
	 * the id.
	 */
	void createViewRuleRunnerFromRegion(String id, byte[] drlBytes) {
		String content = "";
		byte[] bytes = drlBytes;
		if (bytes == null) {
			try {
				URL url= Thread.currentThread().getContextClassLoader().getResource(id);
				LogUtil.getCoreLog().info("Load rule file :{}", url.toString());
				InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(id);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				bytes = out.toByteArray();
				in.close();
			} catch (Exception e) {
				throw new ADFException("Initialize drool for " + id, e);
			}
		}

		ViewLogicValue vlv = new ViewLogicValue();
		vlv.setId(id);
		vlv.setName(id);
		vlv.setTyp("");
		if (vlv == null) {
			throw new RuntimeException("View Logic not found:" + id);
		}

		kieServices = KieServices.Factory.get();
		KieFileSystem kfs = kieServices.newKieFileSystem();
		Resource resource = ResourceFactory.newByteArrayResource(bytes);
		// The KieFileSystem stores a written resource under its source path, so the id is set
		// before write.
		resource.setSourcePath(id);					

		kfs.write(resource);
		KieBuilder kieBuilder = kieServices.newKieBuilder(kfs).buildAll();
		// Only ERROR messages stop construction; they are joined into one text, logged and thrown,
		// and warnings are ignored.
		if (kieBuilder.getResults().hasMessages(Message.Level.ERROR)) {
			List<Message> errors = kieBuilder.getResults().getMessages(Message.Level.ERROR);
			StringBuilder sb = new StringBuilder("Errors:");
			for (Message msg : errors) {
				sb.append("\n " + msg);
			}
			LogUtil.getAppLog().info(sb.toString());
			throw new RuntimeException(sb.toString());
		}
		// buildAll installs the compiled module under the repository's default release id, which
		// is why the container is created from that id.
		kieContainer = kieServices.newKieContainer(kieServices.getRepository().getDefaultReleaseId());

		kieSessionConf = SessionConfiguration.getDefaultInstance();
		// This configuration is kept and reused for every session that processOne creates.
		kieSessionConf.setProperty("drools.dialect.java.compiler", "NATIVE");
	}

	public void processOne(ViewRuleProcessOneMessage msg) {
		// A new session per message means facts from earlier messages never meet this one; dispose
		// in finally frees the session even when a rule throws.
		KieSession kSession = kieContainer.newKieSession(kieSessionConf);
		try {
			kSession.insert(msg);
			kSession.fireAllRules();
		} finally {
			kSession.dispose();
		}
	}

}
