/*
 * Wraps the single rule engine named "RULEENGINE_VIEW" behind a singleton. init must run before
 * any other instance method, because ruleEngine stays null until it does. It initialises
 * ViewCaches, creates the engine, registers ViewExcutionCallBack as the agenda listener, loads the
 * rules listed by the IViewMetaProvider bean and starts the engine. The rule add and delete
 * methods delegate to the engine. excute runs the rules against params built from the calling
 * thread's ViewExecutionContext.
 */
package com.draledor.adf.grid.view3.exec;

import com.draledor.adf.grid.rule.AdfRuleEngineManger;
import com.draledor.adf.grid.rule.IRuleEngine;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.api.IViewMetaProvider;
import com.draledor.adf.grid.view.internal.cache.ViewCaches;

import java.util.Map;
import java.util.Set;

import org.kie.api.builder.model.ListenerModel;

public class ViewExecutionEngine {

    private static ViewExecutionEngine _INS = new ViewExecutionEngine();
    private final static String ENGINE_NAME = "RULEENGINE_VIEW";

    private IRuleEngine ruleEngine;

    private ViewExecutionEngine() {

    }
    
    /**
     * Init rule engine
     */
    public void init() {
        LogUtil.getCoreLog().info("Initialize view!!!");
        ViewCaches.init();
        ruleEngine = AdfRuleEngineManger.getInstance().newEngine(ENGINE_NAME);
        // The listener is registered by class name before any rules are added or the engine is
        // started, so every rule firing goes through the callback.
        ruleEngine.addListener(ListenerModel.Kind.AGENDA_EVENT_LISTENER, ViewExcutionCallBack.class.getName());
        IViewMetaProvider vmp = ADFContext.getBean(IViewMetaProvider.class);
        Map<String, String> rules = vmp.listRules();
        ruleEngine.addRules(rules);
        ruleEngine.start();
    }

    public static ViewExecutionEngine getInstance() {
        return _INS;
    }

    public void addRule(String ruleName, byte[] content) {
        ruleEngine.addRule(ruleName, content);
    }

    public void addRules(Map<String, String> rules) {
        ruleEngine.addRules(rules);
    }

    public void deleteRule(String ruleName) {
        ruleEngine.deleteRule(ruleName);
    }

    public void deleteRules(Set<String> rules) {
        ruleEngine.deleteRules(rules);
    }

    public void excute() {
        ViewExecutionContext context = ViewExecutionContext.currentContext();
        // The thread's context must already hold viewMeta, or buildVep throws. This method neither
        // checks isValid nor clears the context afterwards.
        ruleEngine.excute(true, context.buildVep());
    }
}
