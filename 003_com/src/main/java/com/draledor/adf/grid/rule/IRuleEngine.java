/*
 * Contract for a named rule engine whose rule set can change at run time: rules are added and
 * removed by name, singly with byte content or in batches with string content, listeners are
 * registered by kind and name, and the engine is started, rebuilt, run against one context object
 * and asked whether it is running.
 */
package com.draledor.adf.grid.rule;

import java.util.Map;
import java.util.Set;

import org.kie.api.builder.model.ListenerModel;

public interface IRuleEngine
{
    /*
     * 添加一个规则
     */
    public void addRule(String name,byte[] content);
    
    /*
     * 批量添加规则
     * map=name ,value
     */
    public void addRules(Map<String, String> map);
    
    /*
     * 删除一个规则
     */
    public void deleteRule(String name);
    /*
     * 批量删除
     */
    public void deleteRules(Set<String> names);
    
    /*
     * 添加监听器
     */
    public void addListener(ListenerModel.Kind k,String name);
    
    /*
     * 初始化启动规则引擎
     */
    public void start();
    
    /*
     * 重新构建规则并重建容器
     */
    public void restart();
    
    /*
     * 执行规则引擎
     * 一次性的： 一般用于规则校验等
     * 长期的：一般用cep 侦测等
     */
    public void excute(boolean isoneSession,Object context);
    
    /*
     * 停止规则引擎
     */
    public void stop();
    
    /*
     * 是否在运行状态
     */
    public boolean isRuning();
}
