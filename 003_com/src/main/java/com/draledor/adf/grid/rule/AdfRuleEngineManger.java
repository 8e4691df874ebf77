/*
 * Hands out Drools-backed rule engines by name from a static ConcurrentHashMap that the lazily
 * created singleton reads and writes. newEngine builds a fresh engine and replaces any cached one
 * under that name, while getRuleEngine reuses the cached engine and creates one only on a miss.
 */
package com.draledor.adf.grid.rule;

import com.draledor.adf.grid.rule.drools.DroolsRuleEngineImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 规则引擎管理类
 */
public class AdfRuleEngineManger
{
    private static AdfRuleEngineManger _INS = null;
    
    /**
     * Static, so the map is shared across the process; keys are the caller's engine names.
     */
    private static final Map<String, IRuleEngine> CACHE = new ConcurrentHashMap<String, IRuleEngine>();
    
    private AdfRuleEngineManger()
    {
        
    }
    
    /**
     * Synchronized, so concurrent first calls all receive the same instance.
     */
    public static synchronized AdfRuleEngineManger getInstance()
    {
        if (_INS == null)
        {
            _INS = new AdfRuleEngineManger();
        }
        return _INS;
    }
    
    /**
     * 用于cep,侦测使用，所以规则引擎的生命周期需要由外部管理
     */
    public IRuleEngine newEngine(String name)
    {
        IRuleEngine ruleEngine = new DroolsRuleEngineImpl();
        // A previous engine under the same name drops out of the map; the returned engine is not
        // started.
        CACHE.put(name, ruleEngine);
        return ruleEngine;
    }

    /**
     * 用于校验逻辑等，按名称缓存，不存在时新建
     */
    public synchronized IRuleEngine getRuleEngine(String name)
    {
        // The check and put run under the instance lock, so callers racing on a new name share
        // one engine.
        if (CACHE.containsKey(name))
        {
            return CACHE.get(name);
        }
        IRuleEngine ruleEngine = new DroolsRuleEngineImpl();
        CACHE.put(name, ruleEngine);
        return ruleEngine;
    }
}
