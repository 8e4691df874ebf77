/*
 * Compiles a map of rule sources, keyed by grid path, into one KIE container and keeps a stateless
 * session for running facts against them. getRunner reuses a runner for any rules map equal by
 * content to one already compiled. BuildRuleRunner writes each source under an id from makeRuleId,
 * builds, and throws ADFException on compile errors. process then runs a list of facts through
 * that session.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.internal.ClassPathLoader;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.drools.core.SessionConfiguration;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.io.Resource;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSessionConfiguration;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.io.ResourceFactory;

public class RuleRunner {

    /**
     * The cache is keyed by the caller's map itself, so that map must not be changed after the
     * call, or its hash no longer matches.
     */
    static final ConcurrentMap<Map<String, String>, RuleRunner> instCache = new ConcurrentHashMap<>();

    public static RuleRunner getRunner(Map<String, String> rules) {
        if (instCache.containsKey(rules))
            return instCache.get(rules);
        // If the build throws, nothing is cached, and the next call tries again.
        RuleRunner rr = new RuleRunner(rules);
        instCache.put(rules, rr);
        return rr;
    }

    private KieServices kieServices = null;
    private KieContainer kieContainer = null;
    private KieSessionConfiguration kieSessionConf = null;
    StatelessKieSession kSession = null;

    /**
     * ASCII letters and digits are kept, and every other character, including "_", becomes its hex
     * code between underscores. "/region/a" gives "RULE_2f_region_2f_a.drl", so distinct paths get
     * distinct ids.
     */
    String makeRuleId(String gridPath) {
        StringBuilder sb = new StringBuilder();
        for (char c : gridPath.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append('_').append(Integer.toHexString(c)).append('_');
        }
        String s = sb.toString();
        return "RULE" + s + ".drl";
    }

    private RuleRunner(Map<String, String> rules) {
        BuildRuleRunner(rules);
    }

    public void BuildRuleRunner(Map<String, String> rules) {
        LogUtil.getCoreLog().info("BuildRuleRunner start. {}", new Object[]{rules.keySet()});
        LogUtil.startTimer();
        kieServices = KieServices.Factory.get();
        KieFileSystem kfs = kieServices.newKieFileSystem();
        ReleaseId defId = kieServices.getRepository().getDefaultReleaseId();
        // A random UUID in the artifact id gives each build its own release in the KIE repository.
        ReleaseId releaseId = kieServices.newReleaseId(defId.getGroupId(), defId.getArtifactId() + "-" + UUID.randomUUID(), defId.getVersion());
        kfs.generateAndWritePomXML(releaseId);
        Iterator<Map.Entry<String, String>> itr = rules.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> ent = itr.next();
            String src = ent.getValue();
            String id = makeRuleId(ent.getKey());
            Resource resource = ResourceFactory.newByteArrayResource(src.getBytes());
            resource.setSourcePath(id);
            kfs.write(resource);
        }
        // Classes are resolved through ClassPathLoader's latest class loader, both for the build
        // and for the container below.
        KieBuilder kieBuilder = kieServices.newKieBuilder(kfs, ClassPathLoader.getLatestAsClassLoader()).buildAll();
        // On errors, every message is logged and thrown together, so no container is created.
        if (kieBuilder.getResults().hasMessages(Message.Level.ERROR)) {
            List<Message> errors = kieBuilder.getResults().getMessages(Message.Level.ERROR);
            StringBuilder sb = new StringBuilder("Errors:");
            for (Message msg : errors) {
                sb.append("\n " + msg);
            }
            LogUtil.getAppLog().info(sb.toString());
            throw new ADFException(sb.toString());
        }
        kieContainer = kieServices.newKieContainer(releaseId, ClassPathLoader.getLatestAsClassLoader());
        kieSessionConf = SessionConfiguration.getDefaultInstance();
        kieSessionConf.setProperty("drools.dialect.java.compiler", "NATIVE");
        // Stateless sessions start with empty working memory on each execute call.
        kSession = kieContainer.newStatelessKieSession(kieSessionConf);
        LogUtil.getCoreLog().info("BuildRuleRunner finish. cost = {}", new Object[]{LogUtil.cost()});
    }

    public void process(List objects) {
        kSession.execute(objects);
    }
}
