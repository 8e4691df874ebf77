/*
 * Pulls the target out of GemFire authorization contexts: a region path for query and
 * function-execution operations, and the function id and arguments for function executions. Each
 * type test checks both the operation code and the context class, so the casts that follow cannot
 * fail.
 */
package com.draledor.adf.grid.security.utils;

import com.gemstone.gemfire.cache.operations.ExecuteFunctionOperationContext;
import com.gemstone.gemfire.cache.operations.OperationContext;
import com.gemstone.gemfire.cache.operations.OperationContext.OperationCode;
import com.gemstone.gemfire.cache.operations.QueryOperationContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;

import java.util.Set;

public class OperationContextUtils {
    
    public static String getRegionNameFromOperationContext(OperationContext context) {
        String regionName = null;
        // For a query touching several regions, only the first name the set's iterator yields is
        // used. An empty or null set leaves the result null, as does any operation that is neither
        // a query nor a function execution.
        if (isQueryOprationContext(context)) {
            QueryOperationContext queryOperationContext = (QueryOperationContext) context;
            Set<String> regionNames = queryOperationContext.getRegionNames();
            if (regionNames != null && !regionNames.isEmpty()) {
                regionName = GridPathNameUtil.formatPathWithPrefix(regionNames.iterator().next());
            }
        } else if (isFunctionOperationContext(context)) {
            ExecuteFunctionOperationContext functionOperationContext = (ExecuteFunctionOperationContext) context;
            regionName = functionOperationContext.getRegionName();
            // Both branches pass the name through formatPathWithPrefix, so queries and functions
            // give the same path form.
            regionName = GridPathNameUtil.formatPathWithPrefix(regionName);
        }

        return regionName;
    }

    private static boolean isQueryOprationContext(OperationContext context) {
        OperationCode opCode = context.getOperationCode();
        return opCode == OperationCode.QUERY && context instanceof QueryOperationContext;
    }

    public static boolean isFunctionOperationContext(OperationContext context) {
        OperationCode opCode = context.getOperationCode();
        return opCode == OperationCode.EXECUTE_FUNCTION && context instanceof ExecuteFunctionOperationContext;
    }

    public static String getFunctionIdFromOperationContext(OperationContext context) {
        String operationTargetName = null;
        if (isFunctionOperationContext(context)) {
            ExecuteFunctionOperationContext functionOperationContext = (ExecuteFunctionOperationContext) context;
            operationTargetName = functionOperationContext.getFunctionId();
            return operationTargetName;
        } else {
            // Callers must test isFunctionOperationContext first or handle the ADFException thrown
            // for any other context.
            throw new ADFException("Is not Function Operation Context.");
        }
    }

    public static Object[] getFunctionArgumentsFromOperationContext(OperationContext context) {
        if (isFunctionOperationContext(context)) {
            ExecuteFunctionOperationContext functionOperationContext = (ExecuteFunctionOperationContext) context;
            // The arguments object is cast to Object[], so a function called with a single
            // non-array argument fails here with ClassCastException.
            return (Object[]) functionOperationContext.getArguments();
        } else {
            throw new ADFException("Is not Function Operation Context.");
        }
    }

}
