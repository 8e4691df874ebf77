package com.draledor.adf.grid.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.internal.RegionOpService;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.view.builder.BuildViewService;
import com.draledor.adf.grid.view.common.AdfViewBuildHelper;
import com.draledor.adf.grid.view.common.ViewConstant;
import com.draledor.adf.grid.view.domain.ViewColumn;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewGroup;
import com.draledor.adf.grid.view.domain.ViewInfo;
import com.draledor.adf.grid.view.domain.ViewJoin;
import com.draledor.adf.grid.view3.exec.ViewExecRmtImpl;
import com.draledor.adf.grid.view3.manager.ViewManagerService;
import com.draledor.adf.grid.view3.parse.antlr.ViewJoinCondition;
import com.gemstone.gemfire.cache.client.Pool;

/**
 * View paths kept up to date from their main and joined paths on a grid started with TestGrid:
 * the views of BuildViewService (a DRL per view, followed by the ViewManager async filter) and of
 * ViewManagerService (view definitions turned into rules, followed by the AdfViewFilter async
 * filter through the rule engine the data server starts).
 */
public class ViewsTest {

	static TestGrid grid;
	static ADFService adf;
	static Pool pool;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		adf = grid.connect();
		pool = grid.createDisk("viewsd");
	}

	@AfterClass
	public static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
	}

	/** Partitioned paths indexed with Lucene, which the views query their joined rows with. */
	static void paths(String... paths) {
		for (String path : paths) {
			PathRequest req = new PathRequest(path, "viewsd");
			req.setEnabledLucene(true);
			assertTrue(IBiz.lookup(IUserRegionService.class).createPath(pool, req).isSuccess());
			GridUtils.addLocalPath("adf-grid", path);
		}
	}

	/** Waits until the call gives the expected value (views follow their paths asynchronously). */
	static <T> void await(T expected, Callable<T> call) throws Exception {
		T last = null;
		for (int i = 0; i < 150; i++) {
			last = call.call();
			if (expected == null ? last == null : expected.equals(last)) {
				return;
			}
			Thread.sleep(200);
		}
		assertEquals(expected, last);
	}

	/** A field of the row of the path, null when the row or the field is missing. */
	static String field(String path, Object key, String field) {
		String json = adf.onPath(path).get(key);
		return json == null ? null : JsonObject.append(json).getValue(field);
	}

	static String drl(String name) throws IOException {
		try (InputStream in = ViewsTest.class.getResourceAsStream(name)) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	static BuildViewService buildViewService() {
		return IBiz.remote(BuildViewService.class).onServer(pool);
	}

	/**
	 * A view of BuildViewService over main joined to sub by code, with join-view.drl (written for
	 * /v1/main, /v1/sub and /v1/view), created in full.
	 */
	static void v1View() throws Exception {
		paths("/v1/main", "/v1/sub", "/v1/view");
		adf.onPath("/v1/main").put("m1", "{\"id\":\"m1\",\"code\":\"c1\",\"name\":\"one\"}");
		adf.onPath("/v1/main").put("m2", "{\"id\":\"m2\",\"code\":\"c2\",\"name\":\"two\"}");
		adf.onPath("/v1/sub").put("s1", "{\"code\":\"c1\",\"label\":\"sub one\"}");
		await(1, () -> adf.onPath("/v1/sub").queryForEntries("code:c1").size());

		joinView("/v1", "join-view.drl");
		assertEquals(Arrays.asList("process:2"), buildViewService().fullCreate("/v1/main", "/v1/view", ""));
	}

	/**
	 * The view meta of <root>/view over <root>/main joined to <root>/sub by code, with the DRL.
	 */
	static void joinView(String root, String drlName) throws Exception {
		assertEquals(Arrays.asList("success"), buildViewService().addViewMetaWithDrlFile(root + "/view",
				new String[] { root + "/main" }, new String[] { root + "/main", root + "/sub" }, new String[] { drlName }));
		ViewJoin join = new ViewJoin();
		join.setPath(root + "/sub");
		join.setField("code");
		join.setJoinPath(root + "/main");
		join.setJoinField("code");
		assertEquals("success", buildViewService().addJoins(root + "/view", new ArrayList<>(Arrays.asList(join))));
		assertEquals(Arrays.asList("success"),
				buildViewService().uploadDrlFileContent(drlName, drl(drlName).getBytes("UTF-8")));
	}

	@Test
	public void v1ViewFollowsItsMainAndJoinedPaths() throws Exception {
		v1View();
		assertEquals("one", field("/v1/view", "m1", "name"));
		assertEquals("sub one", field("/v1/view", "m1", "label"));
		assertEquals("two", field("/v1/view", "m2", "name"));
		assertNull(field("/v1/view", "m2", "label"));

		// a new main row and a new joined row
		adf.onPath("/v1/main").put("m3", "{\"id\":\"m3\",\"code\":\"c1\",\"name\":\"three\"}");
		adf.onPath("/v1/sub").put("s2", "{\"code\":\"c2\",\"label\":\"sub two\"}");
		await("sub one", () -> field("/v1/view", "m3", "label"));
		await("sub two", () -> field("/v1/view", "m2", "label"));

		// changed rows
		adf.onPath("/v1/main").put("m2", "{\"id\":\"m2\",\"code\":\"c2\",\"name\":\"two changed\"}");
		adf.onPath("/v1/sub").put("s1", "{\"code\":\"c1\",\"label\":\"sub one changed\"}");
		await("two changed", () -> field("/v1/view", "m2", "name"));
		await("sub one changed", () -> field("/v1/view", "m1", "label"));
		await("sub one changed", () -> field("/v1/view", "m3", "label"));

		// removed rows
		adf.onPath("/v1/main").remove("m3");
		await(null, () -> adf.onPath("/v1/view").get("m3"));
		adf.onPath("/v1/sub").remove("s2");
		await(null, () -> field("/v1/view", "m2", "label"));
		assertEquals("two changed", field("/v1/view", "m2", "name"));
	}

	@Test
	public void v1InnerJoinViewRowGoesWithItsJoinedRow() throws Exception {
		paths("/v1i/main", "/v1i/sub", "/v1i/view");
		adf.onPath("/v1i/main").put("m1", "{\"id\":\"m1\",\"code\":\"c1\",\"name\":\"one\"}");
		adf.onPath("/v1i/sub").put("s1", "{\"code\":\"c1\",\"label\":\"sub one\"}");
		await(1, () -> adf.onPath("/v1i/sub").queryForEntries("code:c1").size());
		joinView("/v1i", "inner-join-view.drl");
		assertEquals(Arrays.asList("process:1"), buildViewService().fullCreate("/v1i/main", "/v1i/view", ""));
		assertEquals("sub one", field("/v1i/view", "m1", "label"));

		// without its joined row the main row has no view row
		adf.onPath("/v1i/sub").remove("s1");
		await(null, () -> adf.onPath("/v1i/view").get("m1"));
	}

	@Test
	public void v1RebuildViewRedoesTheRowsOfItsCondition() throws Exception {
		paths("/v1r/main", "/v1r/view");
		adf.onPath("/v1r/main").put("m1", "{\"id\":\"m1\",\"name\":\"one\"}");
		adf.onPath("/v1r/main").put("m2", "{\"id\":\"m2\",\"name\":\"two\"}");
		String copy = "package com.draledor.adf.grid.view.test.rebuild;\n"
				+ "import com.draledor.adf.grid.view.builder.ViewRuleProcessOneMessage;\n"
				+ "rule \"copy\"\n\tdialect \"java\"\nwhen\n\tmsg : ViewRuleProcessOneMessage()\nthen\n"
				+ "\tmsg.getResultMap().put(msg.getRecKey(), msg.getRecValue().toPdx());\nend\n";
		assertEquals(Arrays.asList("success"), buildViewService().addViewMetaWithDrlFile("/v1r/view",
				new String[] { "/v1r/main" }, new String[] { "/v1r/main" }, new String[] { "copy.drl" }));
		assertEquals(Arrays.asList("success"), buildViewService().uploadDrlFileContent("copy.drl", copy.getBytes("UTF-8")));
		assertEquals(Arrays.asList("process:2"), buildViewService().fullCreate("/v1r/main", "/v1r/view", ""));
		assertEquals("one", field("/v1r/view", "m1", "name"));

		// the view rows of the condition are removed and the view created again from its main path:
		// a row changed by hand comes back, a row of no main row goes
		adf.onPath("/v1r/view").put("m1", "{\"id\":\"m1\",\"name\":\"stale\"}");
		adf.onPath("/v1r/view").put("x9", "{\"id\":\"x9\",\"name\":\"stale\"}");
		await(2, () -> adf.onPath("/v1r/view").queryForEntries("name:stale").size());
		buildViewService().rebuildView("/v1r/view", "name:stale", "/v1r/main");
		assertEquals("one", field("/v1r/view", "m1", "name"));
		assertEquals("two", field("/v1r/view", "m2", "name"));
		assertNull(adf.onPath("/v1r/view").get("x9"));
	}

	@Test
	public void v1LogicThatDoesNotCompileIsRefused() throws Exception {
		List<String> result = buildViewService().uploadDrlFileContent("broken.drl",
				"rule \"broken\" when then no such java; end".getBytes("UTF-8"));
		assertTrue(result.toString(), result.get(0).startsWith("Create ViewRuleRunner error:"));
		assertNull(buildViewService().getViewLogicById("broken.drl"));
	}

	/**
	 * A view of ViewManagerService, defined through RegionOpService in the definition regions:
	 * columns id (primary), code and name from main, label from sub by the join condition.
	 */
	static void defineV3View(String view, String main, String sub, String joinCondition) {
		RegionOpService ops = IBiz.remote(RegionOpService.class).onServer(pool);
		ViewInfo info = new ViewInfo();
		info.setViewPath(view);
		ops.put(ViewConstant.VIEW_BASEINFO, AdfViewBuildHelper.buildBaseInfoKey(view), info);
		ViewGroup group = new ViewGroup();
		group.setViewPath(view);
		group.setUnionCode("U1");
		group.setMainPath(main);
		group.setSourceSystem("S1");
		ops.put(ViewConstant.VIEW_UNIONGROUP, AdfViewBuildHelper.buildUnionGroupKey(view, "U1"), group);
		for (String col : new String[] { "id", "code", "name", "label" }) {
			ViewColumn column = new ViewColumn();
			column.setViewPath(view);
			column.setColumn(col);
			column.setPrimary("id".equals(col));
			ops.put(ViewConstant.VIEW_COLUMN, AdfViewBuildHelper.buildColumnKey(view, col), column);
			ViewColumnMapping mapping = new ViewColumnMapping();
			mapping.setViewPath(view);
			mapping.setUnionCode("U1");
			mapping.setViewColumn(col);
			if ("label".equals(col)) {
				mapping.setRawPath(sub);
				mapping.setRawColumn("label");
				mapping.setJoinCondition(joinCondition);
			} else {
				mapping.setRawPath(main);
				mapping.setRawColumn(col);
			}
			ops.put(ViewConstant.VIEW_COLUMNREF, AdfViewBuildHelper.buildColumnMappingKey(view, "U1", col), mapping);
		}
	}

	/** The key of a row of the views above: the JSON of its primary column. */
	static String v3Key(String id) {
		return JsonObject.create().append("id", id).toJson();
	}

	/**
	 * A deployed view over main joined to the sub rows of its code and of kind a or b, created in
	 * full.
	 */
	static void v3View(String view, String main, String sub) throws Exception {
		paths(main, sub, view);
		adf.onPath(main).put("m1", "{\"id\":\"m1\",\"code\":\"c1\",\"name\":\"one\"}");
		adf.onPath(main).put("m2", "{\"id\":\"m2\",\"code\":\"c2\",\"name\":\"two\"}");
		adf.onPath(sub).put("s1", "{\"code\":\"c1\",\"kind\":\"a\",\"label\":\"sub one\"}");
		adf.onPath(sub).put("s9", "{\"code\":\"c1\",\"kind\":\"z\",\"label\":\"sub nine\"}");
		await(2, () -> adf.onPath(sub).queryForEntries("code:c1").size());
		defineV3View(view, main, sub, "code = view.code aND (kind = \"a\" Or kind = \"b\")");

		ViewManagerService views = IBiz.lookup(ViewManagerService.class);
		views.deploy(view);
		views.fullCreate(view);
		// a joined row finds its view rows through the view's index, which follows the view rows
		await(2L, () -> IBiz.lookup(ViewExecRmtImpl.class).queryDataCount(view, "*:*"));
	}

	@Test
	public void v3ViewFollowsItsMainAndJoinedPaths() throws Exception {
		v3View("/v3/view", "/v3/main", "/v3/sub");
		assertEquals("one", field("/v3/view", v3Key("m1"), "name"));
		assertEquals("sub one", field("/v3/view", v3Key("m1"), "label"));
		assertEquals("m1", field("/v3/view", v3Key("m1"), "_MAINKEY_"));
		assertEquals("two", field("/v3/view", v3Key("m2"), "name"));
		assertNull(field("/v3/view", v3Key("m2"), "label"));

		// a new main row, in the view's index before a new joined row comes
		adf.onPath("/v3/main").put("m3", "{\"id\":\"m3\",\"code\":\"c2\",\"name\":\"three\"}");
		await(3L, () -> IBiz.lookup(ViewExecRmtImpl.class).queryDataCount("/v3/view", "*:*"));
		adf.onPath("/v3/sub").put("s2", "{\"code\":\"c2\",\"kind\":\"b\",\"label\":\"sub two\"}");
		await("sub two", () -> field("/v3/view", v3Key("m2"), "label"));
		await("sub two", () -> field("/v3/view", v3Key("m3"), "label"));

		// changed rows
		adf.onPath("/v3/main").put("m2", "{\"id\":\"m2\",\"code\":\"c2\",\"name\":\"two changed\"}");
		adf.onPath("/v3/sub").put("s1", "{\"code\":\"c1\",\"kind\":\"a\",\"label\":\"sub one changed\"}");
		await("two changed", () -> field("/v3/view", v3Key("m2"), "name"));
		await("sub one changed", () -> field("/v3/view", v3Key("m1"), "label"));

		// removed rows
		adf.onPath("/v3/main").remove("m3");
		adf.onPath("/v3/sub").remove("s1");
		await(null, () -> adf.onPath("/v3/view").get(v3Key("m3")));
		await(null, () -> field("/v3/view", v3Key("m1"), "label"));
		assertEquals("one", field("/v3/view", v3Key("m1"), "name"));
	}

	@Test
	public void v3ViewDataIsQueriedCountedAndRemoved() throws Exception {
		v3View("/v3q/view", "/v3q/main", "/v3q/sub");
		List<Map.Entry<String, String>> found = IBiz.lookup(ViewExecRmtImpl.class).queryForEntries("/v3q/view", "code:c1");
		assertEquals(1, found.size());
		assertEquals(v3Key("m1"), found.get(0).getKey());
		assertEquals(1, IBiz.lookup(ViewExecRmtImpl.class).removeByKeys("/v3q/view", new ArrayList<>(Arrays.asList(v3Key("m1"), "none"))));
		assertNull(adf.onPath("/v3q/view").get(v3Key("m1")));
	}

	@Test
	public void v3DeleteViewRemovesItsDefinitionAndRules() throws Exception {
		v3View("/v3d/view", "/v3d/main", "/v3d/sub");
		ViewManagerService views = IBiz.remote(ViewManagerService.class).onServer(pool);
		String rule = "rule_/v3d/view_U1_/v3d/main_rules";
		assertTrue(views.isView("/v3d/view"));
		assertTrue(views.listRules().containsKey(rule));

		views.deleteView("/v3d/view");
		assertFalse(views.isView("/v3d/view"));
		assertFalse(views.listRules().containsKey(rule));
		assertNull(IBiz.remote(RegionOpService.class).onServer(pool).get(ViewConstant.VIEW_COLUMNREF, ViewColumnMapping.class,
				AdfViewBuildHelper.buildColumnMappingKey("/v3d/view", "U1", "label")));
	}

	@Test
	public void joinConditionWithAndOrInMixedCaseParses() {
		ViewJoinCondition cond = new ViewJoinCondition("code = view.code aND (kind = \"a\" Or kind = view.kind)");
		assertEquals("code:view.code AND (kind:\"a\" OR kind:view.kind)", cond.getQueryCond());
		assertEquals("code == view.code && (kind == \"a\" || kind == view.kind)", cond.getVerifyExpression());
		assertEquals(Arrays.asList("view.code", "view.kind"), cond.getPrecedingColumns());
		assertEquals(Arrays.asList("code", "kind"), cond.getCondColumns());
	}

	@Test
	public void v3DeployRefusesAJoinConditionTheParserRejects() throws Exception {
		paths("/v3bad/main", "/v3bad/sub", "/v3bad/view");
		defineV3View("/v3bad/view", "/v3bad/main", "/v3bad/sub", "code = ");
		try {
			IBiz.lookup(ViewManagerService.class).deploy("/v3bad/view");
			fail("deployed a view whose join condition does not parse");
		} catch (ADFException e) {
			// refused
		}
		assertFalse(IBiz.remote(ViewManagerService.class).onServer(pool).listRules().containsKey("rule_/v3bad/view_U1_/v3bad/main_rules"));
	}
}
