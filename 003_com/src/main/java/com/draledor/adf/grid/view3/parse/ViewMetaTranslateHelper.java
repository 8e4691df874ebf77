/*
 * Builds Drools rule text for a view definition by merging Velocity templates loaded from the
 * classpath. translateToRule drives the flow: it emits the package header, gets a ParsedViewMeta
 * from ViewMetaDeployHelper, then appends the full-create rule and its step functions, the
 * full-update rule, and the per-raw-table join rules followed by the update chain. The Velocity
 * engine is created lazily once, and parsed templates are cached in a static map shared by all
 * callers. Values placed in generated string literals pass through escapeJava, and text placed in
 * generated line comments has its line breaks flattened.
 */
package com.draledor.adf.grid.view3.parse;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view3.parse.antlr.ViewJoinCondition;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.drools.core.util.StringUtils;

public class ViewMetaTranslateHelper
{
	/**
	 * Parsed templates keyed by classpath path, filled lazily by getTemplate and kept for the life
	 * of the class.
	 */
	static final ConcurrentMap<String, Template> instCache = new ConcurrentHashMap<String, Template>();
	static VelocityEngine ve = null;
	/**
	 * Volatile so the unlocked check in getTemplate sees the flag only after ve has been assigned
	 * and initialised inside init.
	 */
	static volatile boolean inited = false;

	/**
	 * Synchronized with a re-check of inited, so concurrent first callers build only one engine;
	 * the engine is configured to resolve template names through the classpath loader.
	 */
	static synchronized void init()
	{
		if (inited)
		{
			return;
		}
		LogUtil.getCoreLog().info("init VelocityEngine start");
		LogUtil.startTimer();

		ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();
		// Set only after ve.init() returns, so if engine start-up throws, the flag stays false and
		// the next call retries.
		inited = true;

		LogUtil.getCoreLog().info("init VelocityEngine finish. cost={}", LogUtil.cost());
	}

	/**
	 * Unlocked cache check then load then put: concurrent first requests for the same path may
	 * each load it, and the later put replaces the earlier entry.
	 */
	static Template getTemplate(String tplPathName)
	{
		if (!inited)
		{
			init();
		}
		if (instCache.containsKey(tplPathName))
		{
			return instCache.get(tplPathName);
		}
		LogUtil.getCoreLog().info("VelocityEngine getTemplate({}) start", tplPathName);
		LogUtil.startTimer();

		// Template files are read as UTF-8.
		Template template = ve.getTemplate(tplPathName, "UTF-8");

		LogUtil.getCoreLog().info("VelocityEngine getTemplate({}) finish. cost={}", tplPathName, LogUtil.cost());
		instCache.put(tplPathName, template);
		return template;
	}

	/**
	 * props becomes the Velocity context directly; trans4SU1 passes null here for a template that
	 * needs no variables.
	 */
	public static String translate(String tplPathName, Map props)
	{
		Template tpl = getTemplate(tplPathName);
		VelocityContext context = new VelocityContext(props);
		StringWriter writer = new StringWriter();
		tpl.merge(context, writer);
		return writer.toString();
	}

	/**
	 * Collects the subgroups whose JSON key has type "join", grouped by raw path, and merges
	 * su_rule.drl once per raw path with one paras entry per subgroup; subgroups of any other type
	 * are ignored. Raw paths come out in HashSet order, not in input order.
	 */
	public static String trans4SU1(ViewMeta viewMeta, ParsedViewMeta pvm)
	{
		String viewPath = viewMeta.getViewPath();
		String mainPath = viewMeta.getMainPath();
		String unionCode = viewMeta.getUnionCode();
		List<ViewColumnMapping> columns = viewMeta.getColumns();

		String pkg = makePackageName(viewPath, unionCode);

		Map<String, List<ViewColumnMapping>> subGroups = pvm.getSubGroups();
		Set<String> rawPaths = new HashSet<String>();
		Map<String, List<List<ViewColumnMapping>>> raw2vcmlist = new HashMap<String, List<List<ViewColumnMapping>>>();
		for (String subgrpkey : subGroups.keySet())
		{
			// The subgroup key is itself a JSON text; only its type and rawpath fields are read
			// here.
			JsonObject jok = JsonObject.append(subgrpkey);
			String rawpath;
			if ("join".equals(jok.getValue("type")))
			{
				rawpath = jok.getValue("rawpath");
				rawPaths.add(rawpath);
				List<List<ViewColumnMapping>> lst = raw2vcmlist.get(rawpath);
				if (null == lst)
				{
					lst = new ArrayList<List<ViewColumnMapping>>();
					raw2vcmlist.put(rawpath, lst);
				}
				lst.add(subGroups.get(subgrpkey));
			}
		}

		Map props = new HashMap();
		props.put("package", pkg);
		props.put("viewPath", viewPath);
		props.put("unionCode", unionCode);

		StringBuilder sbAll = new StringBuilder();

		// props is reused across raw paths: ruleName, rawPath and paras are overwritten each pass,
		// while package, viewPath and unionCode stay fixed.
		for (String rawPath : rawPaths)
		{
			// For example, viewPath "a/b", unionCode "u1" and rawPath "r" give "rule a/b u1 r
			// step0".
			String ruleName = "rule " + viewPath + " " + unionCode + " " + rawPath + " step0";
			props.put("ruleName", ruleName);
			props.put("rawPath", rawPath);
			Set<String> viewcols = new HashSet<String>();
			Set<String> rawcols = new HashSet<String>();
			List<Map> drlparas = new ArrayList<Map>();

			List<List<ViewColumnMapping>> ll = raw2vcmlist.get(rawPath);
			for (List<ViewColumnMapping> lst : ll)
			{
				Map paras = new HashMap();
				paras.put("rawPath", rawPath);
				// The first mapping's join condition stands for the whole subgroup; an empty
				// subgroup list would throw IndexOutOfBoundsException here.
				String cond = lst.get(0).getJoinCondition();

				paras.put("cond", escapeCondPara(cond));
				List<String> viewcols2 = new ArrayList<String>();
				List<String> rawcols2 = new ArrayList<String>();
				for (ViewColumnMapping vcm : lst)
				{
					viewcols2.add(vcm.getViewColumn());
					rawcols2.add(vcm.getRawColumn());
				}
				paras.put("viewcols", viewcols2);
				paras.put("rawcols", rawcols2);
				drlparas.add(paras);
			}
			props.put("paras", drlparas);
			StringBuilder sb = new StringBuilder();
			sb.append(translate("/view/templates/su_rule.drl", props));

			sbAll.append(sb.toString());
		}

		// The update chain is appended once after all join rules, even when no join subgroup
		// exists.
		sbAll.append(translate("/view/templates/su_updchain.drl", null));

		return sbAll.toString();
	}

	public static String trans4SU1OneRaw(ViewMeta viewMeta, ParsedViewMeta pvm, String rawPath)
	{
		String viewPath = viewMeta.getViewPath();
		String mainPath = viewMeta.getMainPath();
		String unionCode = viewMeta.getUnionCode();

		viewPath.replace('/', '.');
		String ruleName = "rule " + viewPath + " " + unionCode + " mainupdate step0";

		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}

	// Non-word characters (including '/') become '_', so the final '/' replacement never matches.
	public static String makePackageName(final String viewPath, final String unionCode)
	{
		// For example, "sales/order" and "v1" join to "sales/order.v1", and every non-word
		// character, including the dot, becomes '_', giving "sales_order_v1".
		return (viewPath + "." + unionCode).replaceAll("\\W", "_").replace('/', '.');
	}

	/**
	 * Builds the single "mainupdate" rule for the main table, passing the main column map and the
	 * "data" and "cond" dependency sets from ParsedViewMeta to fu_rule.drl.
	 */
	public static String trans4FU1(ViewMeta viewMeta, ParsedViewMeta pvm)
	{
		String viewPath = viewMeta.getViewPath();
		String mainPath = viewMeta.getMainPath();
		String unionCode = viewMeta.getUnionCode();

		String pkg = makePackageName(viewPath, unionCode);

		String ruleName = "rule " + viewPath + " " + unionCode + " mainupdate step0";

		Map props = new HashMap();
		props.put("package", pkg);
		props.put("ruleName", ruleName);
		props.put("viewPath", viewPath);
		props.put("unionCode", unionCode);
		props.put("rawPath", viewMeta.getMainPath());

		StringBuilder sb = new StringBuilder();
		// Empty because the update rule calls no step functions, unlike the create rule.
		props.put("callNextFuncCode", "");

		Map<String, Set<String>> map = pvm.getMainDepends();
		Set<String> dataRelCols = map.get("data");
		Set<String> condRelCols = map.get("cond");
		for (ViewColumnMapping col : viewMeta.getColumns())
		{
			String viewCol = col.getViewColumn();
			String rawCol = col.getRawColumn();
			String rawPath = col.getRawPath();
		}

		Map<String, String> mapColName = pvm.getMainColMap();
		// Missing maps and sets are replaced with empty ones so the template always receives a
		// value for each key.
		if (null == mapColName)
		{
			mapColName = new HashMap<String, String>();
		}
		props.put("mapColName", mapColName);
		if (null == dataRelCols)
		{
			dataRelCols = new HashSet<String>();
		}
		props.put("dataRelCols", dataRelCols);

		if (null == condRelCols)
		{
			condRelCols = new HashSet<String>();
		}
		props.put("condRelCols", condRelCols);

		sb.append(translate("/view/templates/fu_rule.drl", props));

		return sb.toString();
	}

	/**
	 * Merges fc_rule.drl once for the "maincreate" rule, then fc_func.drl once for each function
	 * map produced by every step.
	 */
	public static String trans4FC1(final ViewMeta viewMeta, List<List<ViewColumnMapping>> steps)
	{
		String viewPath = viewMeta.getViewPath();
		String mainPath = viewMeta.getMainPath();
		String unionCode = viewMeta.getUnionCode();

		String pkg = makePackageName(viewPath, unionCode);

		String ruleName = "rule " + viewPath + " " + unionCode + " maincreate step0";

		Map props = new HashMap();
		props.put("package", pkg);
		props.put("ruleName", ruleName);
		props.put("viewPath", viewPath);
		props.put("unionCode", unionCode);
		props.put("rawPath", viewMeta.getMainPath());
		StringBuilder sb = new StringBuilder();
		int stepcnt = steps.size();
		if (stepcnt > 0)
		{
			// For 3 steps this yields "doFullCreateStep1(vep);\n    doFullCreateStep2(vep);\n
			// doFullCreateStep3(vep);\n"; with zero steps callNextFuncCode is not set at all.
			StringBuilder sbsteps = new StringBuilder("doFullCreateStep1(vep);\n");
			for (int i = 1; i < stepcnt; i++)
			{
				sbsteps.append("    doFullCreateStep" + (i + 1) + "(vep);\n");
			}
			props.put("callNextFuncCode", sbsteps.toString());
		}
		sb.append(translate("/view/templates/fc_rule.drl", props));

		for (int i = 0; i < stepcnt; i++)
		{
			List<ViewColumnMapping> step = steps.get(i);
			props.put("step", "" + (i + 1));
			List<Map> codeProps = trans4FC1Step(viewMeta, step, i);
			int codeidx = 0;
			for (Map codeProp : codeProps)
			{
				// Every map from trans4FC1Step carries both funcName and code, so each merge
				// replaces the previous function's values in the shared props.
				props.putAll(codeProp);
				sb.append(translate("/view/templates/fc_func.drl", props));
				codeidx++;
			}
		}

		return sb.toString();
	}

	/**
	 * Sorts each mapping into main-direct, constant, custom or join kinds and drops mappings that
	 * match none. Returns the step function's map first, named doFullCreateStep(stepN+1), followed
	 * by one map per custom column. The step body holds a per-row copy loop, then calls to the
	 * custom functions, then one fetch call per distinct raw path and condition.
	 */
	static List<Map> trans4FC1Step(final ViewMeta viewMeta, List<ViewColumnMapping> step, int stepN)
	{
		List<Map> ret = new ArrayList<Map>();
		Map prop0 = new HashMap();
		ret.add(prop0);
		final String funcName = "doFullCreateStep" + (stepN + 1);
		prop0.put("funcName", funcName);
		String viewPath = viewMeta.getViewPath();
		String mainPath = viewMeta.getMainPath();
		String unionCode = viewMeta.getUnionCode();

		StringBuilder sbCode = new StringBuilder();

		StringBuilder sbCode4Main = new StringBuilder();
		StringBuilder sbCode4Const = new StringBuilder();
		StringBuilder sbCode4Join = new StringBuilder();
		StringBuilder sbCode4Custom = new StringBuilder();

		//为了避免重复查询，应该根据rawTable和连接条件对连接表的字段分组。
		Map<RawCond, List<ViewColumnMapping>> mapCondCols = new HashMap<RawCond, List<ViewColumnMapping>>();

		for (ViewColumnMapping vcm : step)
		{
			String viewCol = vcm.getViewColumn();
			String rawPath = vcm.getRawPath();
			String rawCol = vcm.getRawColumn();
			String defVal = vcm.getDefaultValue();
			String cond = vcm.getJoinCondition();
			String precedingColumns = vcm.getPrecdingColumns();
			// Checked first, so a main-table column with no condition is copied from main even if
			// it also has a default value.
			if (mainPath.equals(rawPath) && StringUtils.isEmpty(cond))
			{
				//特别的，对于主表的直连字段，写成一行代码，不写成独立函数
				sbCode4Main.append("      // view." + commentText(vcm.getViewColumn()) + " = main." + commentText(vcm.getRawColumn()) + "\n");
				sbCode4Main.append("      view.put(\"" + escapeCondPara(vcm.getViewColumn()) + "\", main.get(\"" + escapeCondPara(vcm.getRawColumn()) + "\"));\n");
			}
			else if (!StringUtils.isEmpty(defVal) && StringUtils.isEmpty(rawPath) && StringUtils.isEmpty(rawCol) && StringUtils.isEmpty(precedingColumns))
			{
				//特别的，对于常数，也写成一行代码，不独立设函数
				sbCode4Const.append("      // view." + commentText(vcm.getViewColumn()) + " = " + commentText(defVal) + "\n");
				sbCode4Const.append("      view.put(\"" + escapeCondPara(vcm.getViewColumn()) + "\", \"" + escapeCondPara(defVal) + "\");\n");
			}
			else if (StringUtils.isEmpty(defVal) && StringUtils.isEmpty(rawPath) && StringUtils.isEmpty(rawCol) && !StringUtils.isEmpty(precedingColumns))
			{
				Map propCust = new HashMap();
				// For step index 0 and view column "total amt" this gives
				// "doFullCreateStep1_total_amt"; view columns that differ only in non-word
				// characters get the same name.
				String custFuncName = funcName + "_" + vcm.getViewColumn().replaceAll("\\W", "_");
				propCust.put("funcName", custFuncName);
				sbCode4Custom.append("    // view." + commentText(vcm.getViewColumn()) + " = TODO: prepare your custom logic\n");
				sbCode4Custom.append("    " + custFuncName + "(vep);\n");
				//一个复杂计算字段，使用drl_ 做一个独立的辅助函数。
				StringBuilder sbCustCode = new StringBuilder();
				sbCustCode.append("    String defViewCol = \"" + escapeCondPara(vcm.getViewColumn()) + "\";\n");
				// Rule lines are copied verbatim and unescaped into the generated function; with
				// none, the function only declares defViewCol.
				String[] lines = vcm.getGenerateRules();
				if (null != lines && lines.length > 0)
				{
					for (String line : lines)
					{
						sbCustCode.append("    " + line + "\n");
					}
				}
				propCust.put("code", sbCustCode.toString());
				ret.add(propCust);
			}
			else if (!StringUtils.isEmpty(rawPath) && !StringUtils.isEmpty(rawCol) && !StringUtils.isEmpty(cond))
			{
				// Mappings are grouped under a RawCond key built from raw path and condition, so
				// each group leads to one fetch call.
				RawCond rc = new RawCond(rawPath, cond);
				List<ViewColumnMapping> cols = mapCondCols.get(rc);
				if (null == cols)
				{
					cols = new ArrayList<ViewColumnMapping>();
					mapCondCols.put(rc, cols);
				}
				cols.add(vcm);
			}
		}

		// The row loop is emitted only if there are main or constant lines; within each row,
		// constants are written before main copies, indexing lstMainData and lstViewData with the
		// same i.
		if (sbCode4Main.length() > 0 || sbCode4Const.length() > 0)
		{
			sbCode.append("\n");
			sbCode.append("    int cnt = lstMainData.size();\n");
			sbCode.append("    for (int i=0; i<cnt; i++)\n");
			sbCode.append("    {\n");
			sbCode.append("      Map main = (Map)lstMainData.get(i);\n");
			sbCode.append("      Map view = (Map)lstViewData.get(i);\n");

			sbCode.append(sbCode4Const.toString());
			sbCode.append(sbCode4Main.toString());

			// No trailing newline; each following section starts with its own "\n".
			sbCode.append("    }");
		}
		if (sbCode4Custom.length() > 0)
		{
			sbCode.append("\n");
			sbCode.append(sbCode4Custom.toString());
		}
		if (mapCondCols.size() > 0)
		{
			// Join calls follow HashMap order, not the order of the step's mappings.
			for (Map.Entry<RawCond, List<ViewColumnMapping>> ent : mapCondCols.entrySet())
			{
				RawCond rc = ent.getKey();
				List<ViewColumnMapping> vcms = ent.getValue();
				sbCode4Join.append("\n");
				sbCode4Join.append("    // do join query on " + commentText(rc.raw) + " for " + commentText(rc.cond) + "\n");
				// The condition is parsed here only to list its preceding columns in a generated
				// comment.
				ViewJoinCondition vjc = new ViewJoinCondition(rc.cond);
				List<String> precedingColumns = vjc.getPrecedingColumns();
				sbCode4Join.append("    // precedingColumns: " + commentText(String.valueOf(precedingColumns)) + "\n");
				StringBuilder sbVColArr = new StringBuilder();
				StringBuilder sbRColArr = new StringBuilder();
				for (ViewColumnMapping vcm : vcms)
				{
					sbVColArr.append('"' + escapeCondPara(vcm.getViewColumn()) + "\",");
					sbRColArr.append('"' + escapeCondPara(vcm.getRawColumn()) + "\",");
				}
				int l1 = sbVColArr.length();
				int l2 = sbRColArr.length();
				// Each group holds at least one mapping, so the builders are non-empty; columns a
				// and b give "\"a\",\"b\"" after the last comma is dropped.
				if (sbVColArr.charAt(l1 - 1) == ',')
				{
					sbVColArr.deleteCharAt(l1 - 1);
				}
				if (sbRColArr.charAt(l2 - 1) == ',')
				{
					sbRColArr.deleteCharAt(l2 - 1);
				}
				sbCode4Join.append("    drl_FCFetchAndPrepareView(wa, \"" + escapeCondPara(rc.raw) + "\",\n        \""
						+ escapeCondPara(rc.cond) + "\",\n        new String[]{"
						+ sbVColArr.toString() + "},\n        new String[]{" + sbRColArr.toString() + "});\n");
			}
		}

		if (sbCode4Join.length() > 0)
		{
			sbCode.append("\n");
			sbCode.append(sbCode4Join.toString());
		}

		prop0.put("code", sbCode.toString());

		return ret;
	}

	/**
	 * Escapes the value for a Java string literal, for example a quote becomes \" and a backslash
	 * becomes \\, so it stays a single literal inside generated code.
	 */
	public static String escapeCondPara(String para)
	{
		return StringEscapeUtils.escapeJava(para);
	}

	private static String commentText(String text)
	{
		// null becomes "null", and line terminators become spaces so the text cannot end a
		// generated // comment early.
		return String.valueOf(text).replaceAll("[\\r\\n\\u2028\\u2029\\u0085]", " ");
	}

	/**
	 * Prints escapeJava results next to hand-written replaceAll chains for a few quote and
	 * backslash inputs.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println(escapeCondPara("1"));
		System.out.println(escapeCondPara("\"1\""));
		System.out.println("\"1\"".replaceAll("\"", "\\\\\""));
		System.out.println(escapeCondPara("\"1\\2\""));
		System.out.println("\"1\\2\"".replaceAll("\"", "\\\\\"").replaceAll("\\\\", "\\\\\\\\"));
		System.out.println("\\".replaceAll("\\\\", "\\\\\\\\"));
		System.out.println(StringEscapeUtils.escapeJava("\"1\\2\""));
		System.out.println(StringEscapeUtils.escapeJava("\\\"1\\2\""));
	}

	/**
	 * Output order is package header, create rule with step functions, update rule, then join
	 * rules and update chain, all using the same package name.
	 */
	public static String translateToRule(final ViewMeta viewMeta)
	{
		String viewPath = viewMeta.getViewPath();
		String unionCode = viewMeta.getUnionCode();
		String pkg = makePackageName(viewPath, unionCode);

		Map<String, String> props = new HashMap<String, String>();
		props.put("package", pkg);

		StringBuilder sbRuleAll = new StringBuilder();

		String rule0 = translate("/view/templates/package_and_import.drl", props);
		sbRuleAll.append(rule0);

		// Called after the header is merged; if it throws, no rule text is returned.
		ParsedViewMeta pvm = ViewMetaDeployHelper.deployViewMeta(viewMeta);

		String rule = trans4FC1(viewMeta, pvm.getVcmListByStep());
		sbRuleAll.append(rule);

		String rule1 = trans4FU1(viewMeta, pvm);
		sbRuleAll.append(rule1);

		String rule2 = trans4SU1(viewMeta, pvm);
		sbRuleAll.append(rule2);

		String ruleAll = sbRuleAll.toString();

		return ruleAll;
	}
}
