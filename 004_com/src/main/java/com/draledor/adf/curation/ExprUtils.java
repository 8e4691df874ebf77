/*
 * Compiles MVEL expressions against a shared set of imported helper functions, and builds compiled
 * per-field assignments for aggregation. Every compile goes through createParserContext, which
 * registers json and the AggreatorFuntions helpers by name so expressions can call them directly.
 * compileExpr and getExprInputs log the failure and return null. buildServerExpr turns such a null
 * into an ADFException that names the field.
 */
package com.draledor.adf.curation;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.connector.adf.function.AggreatorFuntions;
import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

public class ExprUtils {
    public static final String jsonObjectCreate = "json";
    /**
     * getDeclaredMethod finds only methods declared on clazz itself, not inherited ones. A missing
     * method surfaces as an unchecked ADFException, so a wrong signature in createParserContext
     * makes every compile fail.
     */
    public static final Method findMethod(Class<?> clazz, String method, Class... paramTypes) {
         try {
           return clazz.getDeclaredMethod(method, paramTypes);
        } catch (NoSuchMethodException e) {
           throw new ADFException("findMethod", e);
        }
    }

    /**
     * Any parse or compile error is logged with the expression text and turned into a null result,
     * so callers must check for null.
     */
    public static final Serializable compileExpr(String expr) {
        try {
            ParserContext ctx = createParserContext();
            Serializable compiled = MVEL.compileExpression(expr, ctx);
            return compiled;
        } catch (Exception e) {
            LogUtil.getCoreLog().error(expr, e);
            return null;
        }
    }

    /**
     * A new context is built on each call, so the inputs collected while compiling one expression
     * are not mixed into another expression's getExprInputs result.
     */
    private static final ParserContext createParserContext() {
        ParserContext ctx = new ParserContext();
        ctx.addImport(jsonObjectCreate, ExprUtils.findMethod(JsonObject.class, "create"));
        ctx.addImport("toDate", ExprUtils.findMethod(AggreatorFuntions.class, "toDate", String.class, String.class));
        ctx.addImport("addSecond", ExprUtils.findMethod(AggreatorFuntions.class, "addSecond", Date.class, int.class));
        ctx.addImport("fmtDate", ExprUtils.findMethod(AggreatorFuntions.class, "fmtDate", Date.class, String.class));
        ctx.addImport("substringBefore", ExprUtils.findMethod(AggreatorFuntions.class, "substringBefore", String.class, String.class));
        ctx.addImport("toPlainString", ExprUtils.findMethod(AggreatorFuntions.class, "toPlainString", Object.class, int.class));
        ctx.addImport("getUUID", ExprUtils.findMethod(AggreatorFuntions.class, "getUUID"));
        ctx.addImport("divideToString", ExprUtils.findMethod(AggreatorFuntions.class, "divideToString", Object.class, Object.class, int.class));
        ctx.addImport("timePeriodCheck", ExprUtils.findMethod(AggreatorFuntions.class, "timePeriodCheck", String.class, String.class, long.class, long.class));
        ctx.addImport("getCurrentTimeStamp", ExprUtils.findMethod(AggreatorFuntions.class, "getCurrentTimeStamp", String.class));
        ctx.addImport("toPlainString", ExprUtils.findMethod(AggreatorFuntions.class, "toPlainString", Object.class, int.class, int.class));

        return ctx;
    }

    /**
     * Compiling with the context makes MVEL record the variables the expression reads, and
     * getInputs returns them as a name-to-type map. Returns null when compilation fails.
     */
    public static final Map<String, Class> getExprInputs(String expr) {
        try {
            ParserContext ctx = createParserContext();
            Serializable compiled = MVEL.compileExpression(expr, ctx);
            Map<String, Class> map = ctx.getInputs();
            return map;
        } catch (Exception e) {
            LogUtil.getCoreLog().error(expr, e);
            return null;
        }
    }

    /**
     * For each name in aggrFields whose fieldMap entry has a non-empty expr, compiles an
     * assignment of that expression to the name. Fields with a null or empty expr are left out of
     * the map. Example: field total with expr a+b compiles "total=a+b;\n", which is stored under
     * the key total.
     */
    public static final Map<String, Serializable> buildServerExpr(AggregatorParam param) {
        Map<String, Serializable> exprMap = new HashMap<>();
        param.aggrFields.forEach(aggrField -> {
            AggregatorParam.AggregatorField field = param.fieldMap.get(aggrField);
            if (!StringUtils.isEmpty(field.expr)) {
                StringBuilder exprBuilder = new StringBuilder().append(aggrField).append("=").append(field.expr).append(";\n");
                String expr = exprBuilder.toString();
                Serializable compiled = compileExpr(exprBuilder.toString());
                // Turning null into an exception stops the build at the first bad field, so the
                // returned map never holds a null value.
                if (compiled == null) {
                    throw new ADFException("Failed to compile expr of field " + aggrField + ": " + expr);
                }
                exprMap.put(aggrField, compiled);
            }
        });
        // Logs how many fields received a compiled expression, not how many were listed.
        LogUtil.getCoreLog().info("Server-side expr compiled:{}", exprMap.size());
        return exprMap;
    }
}
