/*
 * Decides whether a principal may run a command by handing the call to a pluggable provider. When
 * Spring sets the application context, every CommandsAccessProvider bean is added to the provider
 * list. Each decide call then uses the first provider that is enabled and supports the instance
 * and method, and it permits the command if no provider does.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.google.common.collect.Lists;
import com.draledor.adf.grid.security.decide.CommandsAccessDecide;
import com.draledor.adf.grid.security.decide.provider.CommandsAccessProvider;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

//////
//判断是否可以执行command
////////
@Component
public class CommandsAccessDecideImpl implements CommandsAccessDecide, ApplicationContextAware {

    /**
     * Filled once in setApplicationContext. Its order follows the values of the bean map, and that
     * order decides which of several matching providers wins.
     */
    private List<CommandsAccessProvider> providers = Lists.newArrayList();

    //step 1. find command access provider for current command
    //step 2. get command access from provider
    @Override
    public boolean decide(UsernamePrincipal_v3 principal, Object instance, Method method, Map<String, String> arguments) {

        CommandsAccessProvider provider = getCommandsAccessProvider(instance, method);
        if(provider != null) {
            return provider.access(principal, instance, method, arguments);
        } else {
            // With no matching provider the command is allowed, so commands that no provider
            // covers are unrestricted.
            return true;
        }
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Map<String, CommandsAccessProvider> beans = applicationContext.getBeansOfType(CommandsAccessProvider.class);
        if(beans != null) {
            Collection<CommandsAccessProvider> provs = beans.values();
            providers.addAll(provs);
        }
    }

    private CommandsAccessProvider getCommandsAccessProvider(Object instance, Method method) {
        for(CommandsAccessProvider provider : providers) {
            if(provider.enabled() && provider.support(instance, method)) {
                return provider;
            }
        }
        return null;
    }


}
