/*
 * Keeps deployed services in one concurrent map keyed by service id, which subclasses extend by
 * overriding the single register and unregister methods. The bulk register routes every entry
 * through that single register, so subclass side effects apply to each bean. Lookups first try a
 * key prefixed with the current execution namespace and fall back to the plain id, so a namespaced
 * registration shadows the shared one.
 */
package com.draledor.adf.grid.manager.hotdeploy;

import com.draledor.adf.grid.manager.DeployableManager;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDeployableManager implements DeployableManager {
    /**
     * ConcurrentHashMap rejects null keys and values, so a null id or bean here throws
     * NullPointerException.
     */
    protected Map<String, Object> serviceMap = new ConcurrentHashMap<>();

    public <S> void register(Map<String, S> beans) {
        Iterator<Map.Entry<String, S>> it = beans.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, S> e = it.next();
            register(e.getKey(), e.getValue());
        }
    }

    @Override
    public void unregister(String srvId) {
        serviceMap.remove(srvId);
    }

    @Override
    public void register(String srvId, Object bean) {
        serviceMap.put(srvId, bean);
    }

    @Override
    public <T> Map<String, T> getRegistry() {
        // The live map itself is returned through an unchecked cast, so callers see later changes
        // and can modify registrations.
        return (Map<String, T>) serviceMap;
    }

    public void clean(String[] names) {
        for (String name : names) {
            serviceMap.remove(name);
        }
    }

    /**
     * try to get service by specific namespace, if not found, get from common registry
     */
    @Override
    public <S> S getService(String srvId) {
        String nm = ExecutionContextHelper.currentNamespace();

        LogUtil.getCoreLog().debug("using nm:{} for srv:{}", nm, srvId);

        // Example: namespace "DEV" and id "orderSrv" first look up "DEV/orderSrv"; an empty
        // namespace or "PRD" goes straight to the plain id.
        if (!StringUtils.isEmpty(nm) && !"PRD".equals(nm)) {
            String nsSrvId = nm + "/" + srvId;

            S srv = (S) serviceMap.get(nsSrvId);

            LogUtil.getCoreLog().debug("using {},got:{}", nsSrvId, srv);

            if (srv != null) {
                return srv;
            }
        }

        S srv = (S) serviceMap.get(srvId);

        LogUtil.getCoreLog().debug("using {},got:{}", srvId, srv);

        return srv;
    }
}
