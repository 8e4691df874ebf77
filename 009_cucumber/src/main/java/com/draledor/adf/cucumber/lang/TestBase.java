package com.draledor.adf.cucumber.lang;

import com.draledor.adf.CurationLauncher;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.cucumber.utils.TestUtil;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.management.ILuceneManagerService;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.client.api.IBiz;

import cucumber.api.java8.En;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;

/**
 * What the steps of Step do on the grid. A data table's first row names the fields, the other
 * rows are the entries; an entry's key is the JSON object of its key fields (in the order given),
 * its value the JSON object of all its fields.
 */
public class TestBase implements En {

	/** Keys imported per path in this thread, deleted by "I delete the test data". */
	protected static final ThreadLocal<Map<String, Set<String>>> keys = ThreadLocal.withInitial(HashMap::new);

	/** Keys of view rows checked per path in this thread, read again by "I check view cleared". */
	protected static final ThreadLocal<Map<String, Set<String>>> viewKeys = ThreadLocal.withInitial(HashMap::new);

	protected static ADFService adfService;

	/**
	 * Connects this JVM to the grids once (TestUtil.connect with the settings of env.properties),
	 * and to the extra naming servers (naming.server.*, the computing grid of the curations).
	 */
	public void setUp() {
		synchronized (TestBase.class) {
			if (adfService != null) {
				return;
			}
			adfService = TestUtil.connect();
			GridUtils.processExtraNaming();
		}
	}

	/** Puts the table's entries into the path and gives their keys. */
	public Set<String> importData(List<List<String>> table, String fullPath, String[] keyFields) {
		Set<String> keySet = new HashSet<>();
		List<String> fields = table.get(0);
		for (List<String> row : table.subList(1, table.size())) {
			JsonObject value = JsonObject.create();
			for (int i = 0; i < fields.size(); i++) {
				value.append(fields.get(i).trim(), row.get(i));
			}
			String key = key(fields, row, keyFields);
			adfService.onPath(fullPath).put(key, value.toJson());
			keySet.add(key);
		}
		LogUtil.getCoreLog().info("Imported {} entries into path:{}", keySet.size(), fullPath);
		return keySet;
	}

	/** Creates the paths of a curation definition on the data grids (system.gridname, comma separated). */
	public void callPreparePaths(String curationXmlPath) {
		TestUtil.preparePaths(curationXmlPath, dataGridIds());
	}

	/** As callPreparePaths, with the paths the launcher command (e.g. -qaPaths) gives the definition. */
	public void callPreparePaths(String curationXmlPath, String commandStr) {
		CurationDriver driver = CurationDriver.getInstance();
		driver.setCommandParam(commandStr.split(" "));
		CurationContext definition = driver.loadDefinition(curationXmlPath, null);
		List<String> gridIds = dataGridIds();
		definition.regionDefineIterator().forEachRemaining(def -> {
			// the same grid for a path as TestUtil.preparePaths picks
			int x = Math.abs(def.path.hashCode() % gridIds.size());
			com.draledor.adf.PathUtil.createPath(gridIds.get(x), def.path, "testDiskstore");
		});
	}

	/** Removes every entry of the paths of a curation definition. */
	public void clearPaths(String curationXmlPath) {
		clearPaths(CurationDriver.getInstance(), curationXmlPath);
	}

	public void clearPaths(String curationXmlPath, String commandStr) {
		CurationDriver driver = CurationDriver.getInstance();
		driver.setCommandParam(commandStr.split(" "));
		clearPaths(driver, curationXmlPath);
	}

	private void clearPaths(CurationDriver driver, String curationXmlPath) {
		CurationContext definition = driver.loadDefinition(curationXmlPath, null);
		definition.regionDefineIterator().forEachRemaining(def -> adfService.onPath(def.path).removeAll());
	}

	/** Rebuilds the Lucene index of the path from its entries. */
	public void buildIndex(String regionPath) {
		IBiz.lookup(ILuceneManagerService.class).rebuildIndex(regionPath);
	}

	/** Each entry of the table is on the path with the table's values. */
	public void checkData(List<List<String>> table, String[] keyFields, String regionPath) {
		List<String> fields = table.get(0);
		Set<String> checked = viewKeys.get().computeIfAbsent(regionPath, p -> new HashSet<>());
		for (List<String> row : table.subList(1, table.size())) {
			String key = key(fields, row, keyFields);
			checkRow(regionPath, key, fields, row);
			checked.add(key);
		}
	}

	/** As checkData, each row of the table being one cell of values joined by the separator. */
	public void checkDataWithSeperator(List<List<String>> table, String[] keyFields, String regionPath, String seperator) {
		List<List<String>> rows = new ArrayList<>();
		for (List<String> row : table) {
			rows.add(Arrays.asList(row.get(0).split(Pattern.quote(seperator), -1)));
		}
		checkData(rows, keyFields, regionPath);
	}

	/** No entry of the table's keys is on the path. */
	public void checkNoKeys(List<List<String>> table, String[] keyFields, String regionPath) {
		List<String> fields = table.get(0);
		for (List<String> row : table.subList(1, table.size())) {
			String key = key(fields, row, keyFields);
			Assert.assertNull("path:" + regionPath + " key:" + key, adfService.onPath(regionPath).get(key));
		}
	}

	/** Removes the table's keys from the path. */
	public void removeData(List<List<String>> table, String regionPath, String[] keyFields) {
		List<String> fields = table.get(0);
		for (List<String> row : table.subList(1, table.size())) {
			adfService.onPath(regionPath).remove(key(fields, row, keyFields));
		}
	}

	/** For each row, an entry found by a Lucene query on the row's values of the fields has the row's values. */
	public void checkDataByFuzzyQuery(List<List<String>> table, String regionPath, String[] queryFields) {
		List<String> fields = table.get(0);
		for (List<String> row : table.subList(1, table.size())) {
			String query = query(fields, row, queryFields);
			boolean found = false;
			for (String value : adfService.onPath(regionPath).queryForList(query)) {
				found |= matches(JsonObject.append(value), fields, row);
			}
			Assert.assertTrue("path:" + regionPath + " query:" + query + " found no entry " + row, found);
		}
	}

	/** A Lucene query on the rows' values of the fields finds as many entries as the table has rows. */
	public void checkDataCountByFuzzyQuery(List<List<String>> table, String regionPath, String[] queryFields) {
		List<String> fields = table.get(0);
		List<String> clauses = new ArrayList<>();
		for (List<String> row : table.subList(1, table.size())) {
			clauses.add("(" + query(fields, row, queryFields) + ")");
		}
		String query = StringUtils.join(clauses, " OR ");
		Assert.assertEquals("path:" + regionPath + " query:" + query, table.size() - 1,
				adfService.onPath(regionPath).useLimit(Integer.MAX_VALUE).queryForList(query).size());
	}

	/** Removes the entries a Lucene query on each row's values of the fields finds. */
	public void deleteDataByFuzzyQuery(List<List<String>> table, String regionPath, String[] queryFields) {
		List<String> fields = table.get(0);
		for (List<String> row : table.subList(1, table.size())) {
			for (Map.Entry<String, String> e : adfService.onPath(regionPath).queryForEntries(query(fields, row, queryFields))) {
				adfService.onPath(regionPath).remove(e.getKey());
			}
		}
	}

	/**
	 * As checkData (or, when not present, checkNoKeys), the value of the key field dynamicKeyField
	 * coming from the keys imported into the path cacheKey: the imported key whose other fields have
	 * the row's values.
	 */
	public void checkDataByDynamicField(List<List<String>> table, String[] keyFields, String regionPath,
			String dynamicKeyField, String cacheKey, boolean present) {
		List<String> fields = table.get(0);
		Set<String> imported = keys.get().getOrDefault(cacheKey, new HashSet<>());
		for (List<String> row : table.subList(1, table.size())) {
			List<String> values = new ArrayList<>(row);
			int at = fields.indexOf(dynamicKeyField);
			for (String k : imported) {
				JsonObject importedKey = JsonObject.append(k);
				boolean same = true;
				for (String f : keyFields) {
					f = f.trim();
					if (!f.equals(dynamicKeyField) && importedKey.getValue(f) != null
							&& !importedKey.getValue(f).equals(row.get(fields.indexOf(f)))) {
						same = false;
					}
				}
				if (same) {
					values.set(at, importedKey.getValue(dynamicKeyField));
					break;
				}
			}
			String key = key(fields, values, keyFields);
			if (!present) {
				Assert.assertNull("path:" + regionPath + " key:" + key, adfService.onPath(regionPath).get(key));
				continue;
			}
			checkRow(regionPath, key, fields, values);
			viewKeys.get().computeIfAbsent(regionPath, p -> new HashSet<>()).add(key);
		}
	}

	/** Runs a full create of the curation in this JVM, to its end. */
	public void callCurationDriver(String curationXmlPath, String drlPath) {
		callCurationDriver(curationXmlPath, drlPath, "");
	}

	/**
	 * Runs the curation in this JVM, to its end, with the operation the CurationLauncher command
	 * gives (-type F/I/CF/Aggr, -topN, -condition, -qaPaths, ...).
	 */
	public void callCurationDriver(String curationXmlPath, String drlPath, String commandStr) {
		String[] command = StringUtils.split(commandStr, ' ');
		CurationLauncher.LauncherParam param = CurationUtils.parseCommandLine(command, CurationLauncher.LauncherParam.class);
		CurationDriver driver = CurationDriver.getInstance();
		driver.setCommandParam(command);
		driver.loadDefinition(curationXmlPath, drlPath);
		driver.loadPropertyFile(param.getConfigFile());
		driver.initializeActorSystem();
		try {
			Assert.assertTrue("curation " + curationXmlPath + " " + commandStr + " failed",
					driver.executeCommand(param.toCommand(), 1));
		} finally {
			driver.stopAll();
		}
	}

	/** A full create of the main path's entries that the definition's filter takes. */
	public void callCurationDriverWithCF(String curationXmlPath, String drlPath) {
		callCurationDriver(curationXmlPath, drlPath, "-type " + CurationLauncher.CONDITION_FULL);
	}

	/** The aggregation of the definition's aggregator. */
	public void callAggrCurationDriver(String curationXmlPath) {
		callCurationDriver(curationXmlPath, null, "-type " + CurationLauncher.AGGREGATE);
	}

	/**
	 * Writes the entries of the path to a FailData file under its work path: per entry the values
	 * of the key fields and the value, comma separated.
	 */
	public void writeFailData(String regionPath, String[] keyFields) {
		File dir = WorkPathHelper.verifyWorkPath(regionPath);
		File file = new File(dir, "FailData_" + DateUtil.format(new Date(), "yyyyMMddHHmmss"));
		List<String> lines = new ArrayList<>();
		for (Object k : RegionHelper.getRegion(regionPath).keySetOnServer()) {
			JsonObject key = JsonObject.append((String) k);
			List<String> cells = new ArrayList<>();
			for (String f : keyFields) {
				cells.add(key.getValue(f.trim()));
			}
			cells.add(adfService.onPath(regionPath).get(k));
			lines.add(StringUtils.join(cells, ","));
		}
		try {
			FileUtils.writeLines(file, "UTF-8", lines);
		} catch (IOException e) {
			throw new ADFException(file.getPath(), e);
		}
		LogUtil.getCoreLog().info("Fail data of path:{} written to file:{}", regionPath, file);
	}

	/** Runs the main class of each row (its first cell) with the row's other cells as arguments. */
	public void executeOperation(List<List<String>> table) {
		for (List<String> row : table) {
			try {
				Method main = Class.forName(row.get(0)).getMethod("main", String[].class);
				main.invoke(null, (Object) row.subList(1, row.size()).toArray(new String[0]));
			} catch (Exception e) {
				throw new ADFException(row.get(0), e);
			}
		}
	}

	/** True when the lines of the file are the table's rows, their cells comma separated. */
	public boolean checkFileresult(List<List<String>> table, String filePath) {
		List<String> expected = new ArrayList<>();
		for (List<String> row : table) {
			expected.add(StringUtils.join(row, ","));
		}
		try {
			List<String> lines = FileUtils.readLines(new File(filePath), StandardCharsets.UTF_8);
			LogUtil.getCoreLog().info("File:{} lines:{} expected:{}", filePath, lines, expected);
			return expected.equals(lines);
		} catch (IOException e) {
			throw new ADFException(filePath, e);
		}
	}

	private static List<String> dataGridIds() {
		return Arrays.asList(StringUtils.split(ADFConfigHelper.getProperty("system.gridname"), ','));
	}

	private static String key(List<String> fields, List<String> row, String[] keyFields) {
		JsonObject key = JsonObject.create();
		for (String f : keyFields) {
			f = f.trim();
			int i = fields.indexOf(f);
			if (i < 0) {
				throw new ADFException("Key field:" + f + " not in the table's fields:" + fields);
			}
			key.append(f, row.get(i));
		}
		return key.toJson();
	}

	private static String query(List<String> fields, List<String> row, String[] queryFields) {
		List<String> terms = new ArrayList<>();
		for (String f : queryFields) {
			f = f.trim();
			terms.add(f + ":\"" + row.get(fields.indexOf(f)) + "\"");
		}
		return StringUtils.join(terms, " AND ");
	}

	private static boolean matches(JsonObject value, List<String> fields, List<String> row) {
		for (int i = 0; i < fields.size(); i++) {
			if (!row.get(i).equals(StringUtils.defaultString(value.getValue(fields.get(i).trim())))) {
				return false;
			}
		}
		return true;
	}

	private static void checkRow(String regionPath, String key, List<String> fields, List<String> row) {
		String value = adfService.onPath(regionPath).get(key);
		Assert.assertNotNull("path:" + regionPath + " has no key:" + key, value);
		JsonObject actual = JsonObject.append(value);
		for (int i = 0; i < fields.size(); i++) {
			String f = fields.get(i).trim();
			Assert.assertEquals("path:" + regionPath + " key:" + key + " field:" + f, row.get(i),
					StringUtils.defaultString(actual.getValue(f)));
		}
	}
}
