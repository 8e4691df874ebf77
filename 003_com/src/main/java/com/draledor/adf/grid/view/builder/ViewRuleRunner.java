/*
 * Compiles one stored view-logic rule definition into a Drools container once, then runs each
 * message through its own session. The constructor looks the definition up by id through
 * ViewMetaHelper, builds it, and fails fast on lookup or compile errors. processOne relies on the
 * container and session configuration that construction leaves in place.
 */
package com.draledor.adf.grid.view.builder;

import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewMetaHelper;
import com.draledor.adf.grid.view.domain.ViewLogicValue;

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

public class ViewRuleRunner implements IViewRuleRunner{
	private KieServices kieServices = null;
	private KieContainer kieContainer = null;
	private KieSessionConfiguration kieSessionConf = null;

	public ViewRuleRunner(String fileName){
		// Null or empty ids are rejected before any lookup.
		if(StringUtils.isEmpty(fileName)){
			throw new RuntimeException("drl file param is blank");
		}
		createViewRuleRunnerFromRegion(fileName);
	}

	void createViewRuleRunnerFromRegion(String id){
		ViewLogicValue vlv = ViewMetaHelper.getViewLogic(id);
		if(vlv == null){
			throw new RuntimeException("View Logic not found:" + id);
		}
		String src = vlv.getContent();
		kieServices = KieServices.Factory.get();
		KieFileSystem kfs = kieServices.newKieFileSystem();
		// The rule text becomes an in-memory resource, and the source path set from the id names
		// it inside the file system.
		Resource resource = ResourceFactory.newByteArrayResource(src.getBytes());
		resource.setSourcePath(id);
		kfs.write(resource);

		KieBuilder kieBuilder = kieServices.newKieBuilder(kfs).buildAll();
		// Check for errors
		if (kieBuilder.getResults().hasMessages(Message.Level.ERROR)) {
			List<Message> errors = kieBuilder.getResults().getMessages(
					Message.Level.ERROR);
			StringBuilder sb = new StringBuilder("Errors:");
			for (Message msg : errors) {
				sb.append("\n " + msg);
			}
			LogUtil.getAppLog().info(sb.toString());
			throw new RuntimeException(sb.toString());
		}

		// Without its own module settings, the build installs under the repository's default
		// release id, which is read back here to open the container.
		kieContainer = kieServices.newKieContainer(kieServices
				.getRepository().getDefaultReleaseId());
		kieSessionConf = SessionConfiguration.getDefaultInstance();
		kieSessionConf.setProperty("drools.dialect.java.compiler", "NATIVE");
	}

	@Override
	public void processOne(ViewRuleProcessOneMessage msg) {
		// Each call gets a fresh session, disposed in finally even if a rule throws, so no facts
		// carry over between messages.
		KieSession kSession = kieContainer.newKieSession(kieSessionConf);
		try {
			kSession.insert(msg);
			kSession.fireAllRules();
		} finally {
			kSession.dispose();
		}
	}
}
