/*
 * Keeps a set of DRL rules in an in-memory KieFileSystem under src/main/resources/ and compiles
 * them into a KieContainer bound to this engine's ReleaseId. Rules and listeners are staged first;
 * start writes a kmodule.xml with one knowledge base holding a stateful and a stateless session,
 * builds it and marks the engine running. From then on each rule change rebuilds the whole file
 * system through restart and swaps in a new container, and added rules are rolled back when that
 * build fails. excute requires a running engine and runs one context object through a fresh
 * session on each call.
 */
package com.draledor.adf.grid.rule.drools;

import com.google.common.collect.Sets;
import com.draledor.adf.grid.rule.IRuleEngine;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.builder.model.ListenerModel;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.api.runtime.conf.ClockTypeOption;
import org.kie.internal.io.ResourceFactory;

/**
 *  规则数据都写入 KieFileSystem 的 src/main/resources/ 目录中
 *  每个RuleEngine由 groupId artifactId version 确定其 ReleaseId
 */
public class DroolsRuleEngineImpl implements IRuleEngine
{
    /**
     * Prefix for the paths that read and delete use on kfs; existingRules stores the names without
     * it.
     */
    final static String RESOURCES_ROOT="src/main/resources/";
    private final KieServices kieServices = KieServices.Factory.get();
    /**
     * Replaced by each successful start or restart; excute always uses the latest one.
     */
    private KieContainer kieContainer;
    private KieFileSystem kfs;
    private ReleaseId releaseId;
    /**
     * Listener class names per kind, read only by initKieModule, so they have to be added before
     * start.
     */
    private Map<ListenerModel.Kind,List<String>> listeners=new HashMap<ListenerModel.Kind,List<String>>();
    /**
     * Concurrent set of rule file names, as produced by buildRuleName, currently written to kfs;
     * start uses it to drop every rule when its first build fails.
     */
    private Set<String> existingRules=Sets.newConcurrentHashSet();
    /**
     * Set by start and restart; while true, each rule change rebuilds at once and addListener
     * refuses.
     */
    private AtomicBoolean running=new AtomicBoolean(false);
    
    public DroolsRuleEngineImpl()
    {
        // The repository's default ReleaseId with an artifactId of this engine's own, so
        // newKieContainer resolves this engine's module and not another engine's.
        ReleaseId defaultId = kieServices.getRepository().getDefaultReleaseId();
        releaseId = kieServices.newReleaseId(defaultId.getGroupId(), defaultId.getArtifactId() + "-" + UUID.randomUUID(), defaultId.getVersion());
        init();
    }
    
    /*
     * 指定执行版本
     */
    public DroolsRuleEngineImpl(String groupId, String artifactId, String version)
    {
        // Coordinates are used as given, so newKieContainer resolves the module last built under
        // this exact triple.
        releaseId = kieServices.newReleaseId(groupId, artifactId, version);
        init();
    }
    
    private void init()
    {
        // A fresh file system holds only the generated pom.xml; the kmodule.xml is added later by
        // start.
        kfs = kieServices.newKieFileSystem();
        kfs.generateAndWritePomXML(releaseId);
    }
    
    /**
     * Replaces any rule stored under the same normalised name; the old bytes are read first so a
     * failed rebuild can put them back.
     */
    public void addRule(String ruleName,byte[] content){
        LogUtil.getCoreLog().info("add rule {} ",ruleName);
        Resource resource = ResourceFactory.newByteArrayResource(content);
        String path=buildRuleName(ruleName);
        // old is null for a rule not yet present, which picks the delete branch of the rollback
        // below.
        byte[] old=kfs.read(RESOURCES_ROOT+path);
        resource.setResourceType(ResourceType.DRL);
        resource.setSourcePath(path);
        kfs.delete(RESOURCES_ROOT+path);
        kfs.write(resource);
        existingRules.add(path);
        // Before start the rule is only staged; it is compiled when start runs.
        if(running.get())
        {
            try
            {
                restart();
            }
            catch(Exception e)
            {
                LogUtil.getCoreLog().error("add rule {} error {}",ruleName,e);
                // On a failed rebuild the earlier content is restored, or a new rule is deleted,
                // which triggers one more rebuild, so the engine returns to the last rule set that compiled.
                if(old!=null)
                {
                    kfs.write(RESOURCES_ROOT+path, old);
                    try
                    {
                        restart();
                    }
                    catch(Exception ex)
                    {
                        LogUtil.getCoreLog().error("restore rule {} error {}",ruleName,ex);
                    }
                }
                else
                {
                    // deleteRule removes the file and, since the engine is running, rebuilds
                    // without the new rule.
                    deleteRule(ruleName);
                    existingRules.remove(path);
                }
            }
        }
    }
    
    /**
     * Slashes become underscores and .drl is appended when missing, e.g. "orders/check" gives
     * "orders_check.drl" and "x.drl" stays as is; applying it twice gives the same name, which
     * lets deleteRules take names already normalised.
     */
    private String buildRuleName(String name){
        name=name.replaceAll("/", "_");
        if(!name.endsWith(".drl"))
        {
            name=name+".drl";
        }
        return name;
    }
    
    /**
     * Entries with null content are skipped; the rest are staged together and compiled in a single
     * rebuild.
     */
    public void addRules(Map<String, String> rules){
        if(rules==null || rules.isEmpty()){
            return;
        }
        Set<String> ruleNames=Sets.newHashSet();
        // Earlier bytes of the rules this batch overwrites, keyed by file name, kept to undo the
        // batch.
        Map<String,byte[]> previous=new HashMap<String,byte[]>();
        rules.forEach((id,content)->{
            if(content!=null)
            {
                // getBytes uses the platform default charset to turn the string content into DRL
                // bytes.
                Resource resource = ResourceFactory.newByteArrayResource(content.getBytes());
                String path=buildRuleName(id);
                ruleNames.add(path);
                byte[] old=kfs.read(RESOURCES_ROOT+path);
                if(old!=null)
                {
                    previous.put(path, old);
                }
                resource.setResourceType(ResourceType.DRL);
                resource.setSourcePath(path);
                kfs.delete(RESOURCES_ROOT+path);
                kfs.write(resource);
            }
        });
        LogUtil.getCoreLog().info("add rules {} ",ruleNames);
        existingRules.addAll(ruleNames);
        if(running.get())
        {
            try
            {
                restart();
            }
            catch(Exception e)
            {
                LogUtil.getCoreLog().error("add rules error {}",e);
                // Rules new in this batch are removed together even if only one of them failed
                // to compile; replaced rules get their earlier content back.
                previous.forEach((p,old)->kfs.write(RESOURCES_ROOT+p, old));
                // E.g. batch {a, b} where a existed: previous holds a.drl and added is {b.drl};
                // a.drl gets its old text back and b.drl is deleted, and that deletion triggers
                // the rebuild.
                Set<String> added=Sets.difference(ruleNames, previous.keySet()).immutableCopy();
                // With nothing new to delete, deleteRules would return without rebuilding, so the
                // restored contents are compiled here instead.
                if(added.isEmpty())
                {
                    try
                    {
                        restart();
                    }
                    catch(Exception ex)
                    {
                        LogUtil.getCoreLog().error("restore rules error {}",ex);
                    }
                }
                deleteRules(added);
                existingRules.removeAll(added);
            }
        }
    }
    
    /**
     * Deleting a name that was never added still rebuilds while running; a failed rebuild is only
     * logged, and the previous container stays in use because restart throws before replacing it.
     */
    public void deleteRule(String ruleName) {
        String path=buildRuleName(ruleName);
        kfs.delete(RESOURCES_ROOT+path);
        existingRules.remove(path);
        if(running.get())
        {
            try
            {
                restart();
            }
            catch(Exception e)
            {
                LogUtil.getCoreLog().error("delete rule error {}",e);
            }
        }
    }
    
    /**
     * Names pass through buildRuleName, so raw rule ids and already normalised file names both
     * work; one rebuild covers the whole set.
     */
    public void deleteRules(Set<String> rules){
        if(rules==null||rules.isEmpty()){
            return;
        }
        rules.forEach((ruleName)->{
            String path=buildRuleName(ruleName);
            kfs.delete(RESOURCES_ROOT+path);
            existingRules.remove(path);
            LogUtil.getCoreLog().info("delete rule {}",path);
        });
        if(running.get())
        {
            try
            {
                restart();
            }
            catch(Exception e)
            {
                LogUtil.getCoreLog().error("delete rules error {}",e);
            }
        }
    }
    
    /**
     * Listener class names are stored per kind and written into the kmodule only by start, hence
     * the refusal once running; duplicates are kept.
     */
    public void addListener(ListenerModel.Kind kind,String cls){
        if(running.get())
        {
            throw new RuntimeException("rule engine is already runing!!!");
        }
        
        List<String> l=null;
        if(listeners.containsKey(kind)){
            l=listeners.get(kind);
        }else{
            l=new ArrayList<String>();
            listeners.put(kind, l);
        }
        l.add(cls);
    }
    
    /**
     * On a build error every staged rule is dropped and the module is built again without rules;
     * before the first start running is still false, so deleteRules does not rebuild on its own,
     * and the engine can start empty rather than fail.
     */
    public void start(){
    	initKieModule();
        KieBuilder kieBuilder = kieServices.newKieBuilder(kfs).buildAll();
        
        //规则验证失败，删除所有已加载的规则，重试
        if(kieBuilder.getResults().hasMessages(Message.Level.ERROR)){
        	// existingRules is copied because deleteRules removes entries from it while iterating.
        	deleteRules(Sets.newHashSet(existingRules));
        	kieBuilder = kieServices.newKieBuilder(kfs).buildAll();
        	//再次验证失败，抛异常不在执行
            if (kieBuilder.getResults().hasMessages(Message.Level.ERROR))
            {
                List<Message> errors = kieBuilder.getResults().getMessages(Message.Level.ERROR);
                StringBuilder sb = new StringBuilder("Errors:");
                for (Message msg : errors)
                {
                    sb.append("\n " + msg);
                }
                throw new RuntimeException(sb.toString());
            }
        }
        // buildAll has placed the built module in the KieServices repository under releaseId,
        // which this call then loads.
        kieContainer = kieServices.newKieContainer(releaseId);
        
        running.set(true);
        LogUtil.getCoreLog().info("new drools engine is starting!!!!");
    }
    
    /**
     * Rebuilds from the current file system, including the kmodule.xml that start wrote, and
     * throws with every error message; callers catch this to roll back or log, and the old
     * container stays in place.
     */
    public void restart(){
        KieBuilder kieBuilder = kieServices.newKieBuilder(kfs).buildAll();
        if (kieBuilder.getResults().hasMessages(Message.Level.ERROR))
        {
            List<Message> errors = kieBuilder.getResults().getMessages(Message.Level.ERROR);
            StringBuilder sb = new StringBuilder("Errors:");
            for (Message msg : errors)
            {
                sb.append("\n " + msg);
            }
            throw new RuntimeException(sb.toString());
        }
        kieContainer = kieServices.newKieContainer(releaseId);
        
        running.set(true);
    }
    
    /**
     * Declares one default knowledge base with a default stateful and a default stateless session,
     * both on the realtime clock; newKieSession and newStatelessKieSession in excute pick these
     * defaults. Listeners are attached only to the stateless session model.
     */
    private void initKieModule(){
        KieModuleModel kieModuleModel =kieServices.newKieModuleModel();
        
        KieBaseModel baseModel=kieModuleModel.newKieBaseModel("KBase1").setDefault(true);
        KieSessionModel  statefulSessionModel =baseModel.newKieSessionModel("statefulSessionModel");
        statefulSessionModel.setDefault(true).setType(KieSessionModel.KieSessionType.STATEFUL).setClockType(ClockTypeOption.get("realtime"));
        
        KieSessionModel statelessSessionModel = baseModel.newKieSessionModel("statelessSessionModel");
        statelessSessionModel.setDefault(true).setType(KieSessionModel.KieSessionType.STATELESS).setClockType(ClockTypeOption.get("realtime"));
        listeners.forEach((k,l)->{
            l.forEach((listener)->{
                statelessSessionModel.newListenerModel(listener, k);
            });
        });
        
        kfs.writeKModuleXML(kieModuleModel.toXML());
    }
    
    /**
     * With isoneSession true the context runs through a stateless session in one call; with false
     * it is inserted into a new stateful session, all rules fire, and the session is disposed even
     * if a rule throws, so no facts carry over between calls.
     */
    public void excute(boolean isoneSession,Object context){
        if(!running.get())
        {
            throw new RuntimeException("rule engine is not runing!!!");
        }
        if(isoneSession)
        {
            StatelessKieSession kSession = kieContainer.newStatelessKieSession();
            kSession.execute(context);
        }else{
            KieSession kSession=kieContainer.newKieSession();
            try
            {
                kSession.insert(context);
                kSession.fireAllRules();
            }
            finally
            {
                kSession.dispose();
            }
        }
    }
    
    public void stop(){
    }
    
    public boolean isRuning(){
        return running.get();
    }
}
