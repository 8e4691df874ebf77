/*
 * Keeps a versioned schema for each grid region path: a version region holds records keyed by
 * path, version label and record type ("FieldName" for column and key names, "FieldAttr" for field
 * definitions), while a meta region stores the current label per path. Every public entry point
 * normalizes the path to a leading slash before use. Reads go through getCurrentVersionEntry,
 * which resolves the current label from the meta region and returns a copied value. createVersion
 * writes both records under a new label and only then moves the meta pointer. processVersion grows
 * the column set from incoming PDX values, and updateVersion rewrites the current FieldName record
 * under the same label.
 */
package com.draledor.adf.grid.data.version.impl;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.draledor.adf.grid.common.SimpleEntry;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.data.MetaRegionHelper;
import com.draledor.adf.grid.data.MetaTypes;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.VersionRegionHelper;
import com.draledor.adf.grid.data.version.VersionKey;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.data.version.VersionValue;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This version service manages data model schema for each grid region, which
 * includes column names, key column names and field definitions. The
 * current version always point to the latest data model version.
 */
@Component
public class VersionServiceImpl implements VersionService {



	/**
	 * Label used when a path has no current version; later labels are derived from it by
	 * getNextVersion.
	 */
	private static final String initialVerion = "v1";


	/**
	 * Drops the first character of the current label and increments the number after it, so "v3"
	 * gives "v4"; with no current version the result is "v1".
	 */
	@Override
	public String getNextVersion(String gridPath) {

		gridPath = escapePath(gridPath);
		String nextVersion = "";
		String currentVersion = getCurrentVersion(gridPath);
		if (StringUtils.isEmpty(currentVersion)) {
			nextVersion = initialVerion;
		} else {
			// Assumes one prefix character followed by an integer; any other label form makes
			// parseInt throw NumberFormatException.
			int version = Integer
					.parseInt(StringUtils.substring(currentVersion, 1)) + 1;
			nextVersion = "v" + version;
		}
		return nextVersion;
	}

	/**
	 * Null when the meta region has no version for the path or when its FieldName record is
	 * missing.
	 */
	@Override
	public String getCurrentVersion(String gridPath) {
		gridPath = escapePath(gridPath);
		VersionValue vv = getCurrentVersionValue(gridPath);
		if (vv != null) {
			return vv.getVersion();
		}
		return null;
	}

	/**
	 * Makes sure the current version has both records: a missing FieldName record creates a whole
	 * new empty version, a missing FieldAttr record gets an empty placeholder, and a FieldAttr
	 * with no definitions is filled with one name-only AdfField per column.
	 */
	public void initDefaultData(String gridPath) {
		Map.Entry<VersionKey, VersionValue> entryFN = getCurrentVersionEntry(
				gridPath, "FieldName");
		if (entryFN == null || entryFN.getValue() == null) {
			// recreate data
			LogUtil.getCoreLog().info(
					"Auto collected version entry not found for " + gridPath
							+ ". Creating default.");
			// An empty column array still stores both records and points the meta region at the
			// new label, so the re-read below returns an entry.
			createVersion(gridPath, new String[0], null, null);
			entryFN = getCurrentVersionEntry(gridPath,
					"FieldName");
		}

		VersionValue vvFN = entryFN.getValue();
		String[] colNames = vvFN.getColumnNames();
		if (colNames == null)
			colNames = new String[0];
		

		Map.Entry<VersionKey, VersionValue> entryFA = getCurrentVersionEntry(
				gridPath, "FieldAttr");
		if (entryFA == null || entryFA.getValue() == null) {
			LogUtil.getCoreLog().info(
					"Version field type entry not founnd for " + gridPath);
			// Built from the current label so the placeholder sits beside the FieldName record of
			// the same version.
			VersionRegionHelper.setVersionValue(new VersionKey(escapePath(gridPath),
					getCurrentVersion(gridPath),
					"FieldAttr"), new VersionValue());
			entryFA = getCurrentVersionEntry(gridPath,
					"FieldAttr");
		}
		VersionValue vvFA = entryFA.getValue();
		if (vvFA == null) {
			vvFA = new VersionValue();
		}
		// Defaults are written only when no definitions are stored; an existing array, even an
		// empty one, is left as it is.
		if (vvFA.getFieldDefs() == null) {
			AdfField[] fds = null;
			if (colNames != null) {
				int cnt = colNames.length;
				fds = new AdfField[cnt];
				for (int i = 0; i < cnt; i++) {
					fds[i] = new AdfField(colNames[i]);
				}
			}
			VersionValue valueAttr = new VersionValue();
			valueAttr.setFieldDefs(fds);
			// entryFA's key is the one just re-read, so the defaults overwrite the placeholder of
			// the current version.
			VersionRegionHelper.setVersionValue(entryFA.getKey(), valueAttr);

		}
	}
	
	
	/**
	 * Returns two lists, key names then column names, each sorted; e.g. keys {"id"} and columns
	 * {"b","a"} give [["id"],["a","b"]]. Sorting works on the copied arrays from
	 * getCurrentVersionEntry, so stored order is not changed. No current version gives an empty
	 * outer list.
	 */
	@Override
	public List<List<String>> getKeyAndColNames(String gridPath) {
		List<List<String>> ret = new ArrayList<List<String>>();
		Map.Entry<VersionKey, VersionValue> ent = getCurrentVersionEntry(gridPath);
		if (ent != null) {
			VersionValue vv = ent.getValue();
			// first element is pk
			String[] keynames = vv.getPkColumnNames();
			List<String> lstK=new ArrayList<String>();
			if (keynames != null){
				Arrays.sort(keynames);
				lstK.addAll( Arrays.asList(keynames));
			}
			ret.add(lstK);
			// second element is column names
			String[] colnames=vv.getColumnNames();
			List<String> lstC=new ArrayList<String>();
			if (colnames != null){
				Arrays.sort(colnames);
				lstC.addAll(Arrays.asList(colnames));
			}
			ret.add(lstC);
		}
		
		return ret;
		
	}

	@Override
	public AdfField[] getFieldDefs(String gridPath) {
		AdfField[] ret = null;
		Map.Entry<VersionKey, VersionValue> entryFA = getCurrentVersionEntry(
				gridPath, "FieldAttr");
		if (entryFA == null || entryFA.getValue() == null) {
			initDefaultData(gridPath);
			entryFA = getCurrentVersionEntry(gridPath,
					"FieldAttr");
		}
		VersionValue vvFA = entryFA.getValue();
		ret = vvFA.getFieldDefs();
		
		return ret;
	}

	@Override
	public String setFieldDefs(String gridPath, AdfField[] fieldDefs) {
		return setCurrentVersionFieldDefs(gridPath, fieldDefs);
	}

	/**
	 * Checks every name before writing, so one reserved field name rejects the whole array with a
	 * "fail: ..." string and nothing is stored. Names missing from the column list are accepted
	 * and only logged. On success the whole field-definition array of the current FieldAttr record
	 * is replaced, not merged; a null array is accepted too.
	 */
	public String setCurrentVersionFieldDefs(String gridPath,
			AdfField[] fieldDefs) {
		Map.Entry<VersionKey, VersionValue> entryFN = getCurrentVersionEntry(
				gridPath, "FieldName");
		if (entryFN == null || entryFN.getValue() == null) {
			// recreate data
			initDefaultData(gridPath);
			entryFN = getCurrentVersionEntry(gridPath,
					"FieldName");

		}
		VersionValue vvFN = entryFN.getValue();
		String[] colNames = vvFN.getColumnNames();
		if (colNames == null)
			colNames = new String[0];

		Map.Entry<VersionKey, VersionValue> entryFA = getCurrentVersionEntry(
				gridPath, "FieldAttr");
		// Only a missing entry triggers initialization here; an entry with a null value falls
		// through to the empty VersionValue below.
		if (entryFA == null) {
			// recreate data
			initDefaultData(gridPath);
			entryFA = getCurrentVersionEntry(gridPath,
					"FieldAttr");

		}
		VersionValue vvFA = entryFA.getValue();
		if (vvFA == null) {
			vvFA = new VersionValue();
		}
		List<String> colNameList = Arrays.asList(colNames);
		if (fieldDefs != null && fieldDefs.length > 0) {
			for (AdfField fd : fieldDefs) {
				String fn = fd.getName();
				if (ReservedFields.hasField(fn)) {
					LogUtil.getCoreLog().debug(
							"Version field type cannot be set for reserved field ["
									+ fn + "]");
					return "fail: cannot set type for reserved field [" + fn
							+ "]";
				}
				if (!colNameList.contains(fn)) {
					LogUtil.getCoreLog().info(
							"Newly input field name [" + fn + "] for region ["
									+ gridPath + "]");
				}
			}

		}
		LogUtil.getCoreLog().info(
				"Setting field type for " + gridPath + " from "
						+ Arrays.toString(vvFA.getFieldDefs()) + " to "
						+ Arrays.toString(fieldDefs));
		vvFA.setFieldDefs(fieldDefs);
		VersionRegionHelper.setVersionValue(entryFA.getKey(), vvFA);

		return "success";
	}
	
	/**
	 * Defaults to the FieldName record, which holds the column and key names.
	 */
	public Map.Entry<VersionKey, VersionValue> getCurrentVersionEntry(
			String gridPath) {
		return getCurrentVersionEntry(gridPath,
				"FieldName");
	}

	/**
	 * Returns null when the meta region has no version; otherwise the key for the current label
	 * and a new VersionValue with version, column names, key names and field definitions copied
	 * into fresh arrays (elements shared), or a null value if the record is absent. Callers may
	 * sort or edit these arrays without touching the stored record; changes persist only through
	 * VersionRegionHelper.setVersionValue.
	 */
	public Map.Entry<VersionKey, VersionValue> getCurrentVersionEntry(
			String gridPath, String recType) {
		gridPath = escapePath(gridPath);
		Map.Entry<VersionKey, VersionValue> currentEntry = null;
		String version = (String) MetaRegionHelper.getInstance().getValue(
				gridPath, MetaTypes.VERSION);
		if (version != null) {
			VersionKey key = new VersionKey(gridPath, version, recType);
			VersionValue vv = (VersionValue) VersionRegionHelper
					.getVersionValue(key);
			VersionValue cvv = null;
			if (vv != null) {
				cvv = new VersionValue();
				cvv.setVersion(vv.getVersion());
				String[] arr = vv.getColumnNames();
				if (arr != null) {
					cvv.setColumnNames(Arrays.copyOf(arr, arr.length));
				}
				String[] arr1 = vv.getPkColumnNames();
				if (arr1 != null) {
					cvv.setPkColumnNames(Arrays.copyOf(arr1, arr1.length));
				}
				AdfField[] arr2 = vv.getFieldDefs();
				if (arr2 != null) {
					cvv.setFieldDefs(Arrays.copyOf(arr2, arr2.length));
				}
			}
			currentEntry = new SimpleEntry<VersionKey, VersionValue>(key, cvv);
			
			
			return currentEntry;
		}
		return null;
	}

	@Override
	public VersionValue getCurrentVersionValue(String gridPath) {
		gridPath = escapePath(gridPath);
		Map.Entry<VersionKey, VersionValue> e = getCurrentVersionEntry(gridPath);
		if (e != null) {
			return e.getValue();
		}
		return null;
		
	}

	/**
	 * The result is the PDX field names minus reserved names, or an empty set for a null instance;
	 * gridPath does not affect it.
	 */
	@Override
	public Set<String> findVersionColumns(String gridPath, PdxInstance pdx) {
		gridPath = escapePath(gridPath);
		Set<String> names = new HashSet<String>();
		if (pdx != null) {
			names.addAll(pdx.getFieldNames());
			names.removeAll(ReservedFields.getNames());
		}
		return names;
	}

	/**
	 * A value with only reserved fields yields no columns, and then no version is created.
	 */
	@Override
	public void createVersion(String gridPath, PdxInstance pdx,
			String[] keyColNames) {
		gridPath = escapePath(gridPath);
		Set<String> names = findVersionColumns(gridPath, pdx);
		if (names == null || names.isEmpty()) {
			return;
		}

		String[] columns = new String[names.size()];
		columns = names.toArray(columns);
		createVersion(gridPath, columns, null, keyColNames);

	}

	/**
	 * Writes the FieldName record, then a FieldAttr record of name-only definitions, and last
	 * advances the meta pointer, so readers see the old version until both records exist. E.g.
	 * path "orders" at "v2" becomes key ("/orders", "v3", "FieldName"). Column types are kept only
	 * in the FieldName record.
	 */
	@Override
	public void createVersion(String gridPath, String[] columnNames,
			String[] columnTypes, String[] keyColNames) {
		gridPath = escapePath(gridPath);
		String nextVersion = getNextVersion(gridPath);
		VersionKey key = new VersionKey(gridPath, nextVersion, "FieldName");
		VersionValue value = new VersionValue(columnNames, columnTypes,
				nextVersion);
		value.setPkColumnNames(keyColNames);
		VersionRegionHelper.setVersionValue(key, value);

		// create FA
		AdfField[] fds = null;
		if (columnNames != null) {
			int cnt = columnNames.length;
			fds = new AdfField[cnt];
			for (int i = 0; i < cnt; i++) {
				fds[i] = new AdfField(columnNames[i]);
			}
		}
		VersionValue valueAttr = new VersionValue();
		valueAttr.setFieldDefs(fds);
		VersionRegionHelper.setVersionValue(new VersionKey(gridPath,
				nextVersion, "FieldAttr"), valueAttr);

		// update current version
		MetaRegionHelper.getInstance().putValue(gridPath, MetaTypes.VERSION,
				key.getVersion(), true);

	}

	/**
	 * Keeps the current label and overwrites its FieldName record; the FieldAttr record is left
	 * unchanged. With no current version it creates one instead.
	 */
	@Override
	public void updateVersion(String gridPath, String[] columnNames,
			String[] columnTypes, String[] keyColNames) {
		gridPath = escapePath(gridPath);
		Map.Entry<VersionKey, VersionValue> current = getCurrentVersionEntry(gridPath);

		if (current == null || current.getValue() == null) {
			createVersion(gridPath, columnNames, columnTypes, keyColNames);
			return;
		}
		VersionKey key = current.getKey();
		VersionValue oldValue = current.getValue();
		VersionValue newValue = new VersionValue(columnNames, columnTypes,
				key.getVersion());
		newValue.setPkColumnNames(keyColNames);
		// Only logs added columns; the returned flag is not used here.
		this.onValueChanged(gridPath, oldValue, newValue);

		VersionRegionHelper.setVersionValue(key, newValue);

	}

	/**
	 * Logs the columns present in the new value but not in the old one.
	 * 
	 * @return true if columns were added
	 */
	boolean onValueChanged(String gridPath, VersionValue oldValue,
			VersionValue newValue) {
		// Finds added names by removing old names from a copy of the new list, e.g. old [a,b] and
		// new [a,b,c] log [c] and return true; removed columns are not reported, and any exception
		// is logged and yields false.
		try {
			String[] oldColNames = oldValue.getColumnNames();
			String[] newColNames = newValue.getColumnNames();
			if (oldColNames == null || newColNames == null)
				return false;
			// check for changed columns
			List<String> lstOldCN = new ArrayList<String>(
					Arrays.asList(oldColNames));
			List<String> lstNewCN = new ArrayList<String>(
					Arrays.asList(newColNames));
			lstNewCN.removeAll(lstOldCN);
			if (lstNewCN.size() <= 0)
				return false;

			LogUtil.getCoreLog()
					.warn("Fields added for region:{}. Added field names:{}",
							new Object[] { gridPath,
									Arrays.toString(lstNewCN.toArray()) });

			return true;

		} catch (Exception e) {
			LogUtil.getCoreLog().error("", e);
		}
		return false;
	}
	

	/**
	 * Skips a null new value, and also an update whose old value has a PDX type that GemFire's
	 * compatible check accepts. Otherwise it merges stored columns with the new value's fields
	 * into a sorted set, minus reserved names, and unions stored and given key names.
	 */
	@Override
	public void processVersion(String gridPath, PdxInstance newValue,
			PdxInstance old, ADFCallbakParam param, String[] keyColNames) {
		
		if (newValue == null) {
			return;
		}
		
		gridPath = escapePath(gridPath);

		// Both casts rely on the instances being GemFire's internal PdxInstanceImpl; casting a
		// null old value is allowed.
		PdxInstanceImpl newPdx = (PdxInstanceImpl) newValue;
		PdxInstanceImpl oldPdx = (PdxInstanceImpl) old;
		if (old != null && newPdx.getPdxType().compatible(oldPdx.getPdxType())) {
			return;
		}

		Map.Entry<VersionKey, VersionValue> current = getCurrentVersionEntry(gridPath);
		if (current == null || current.getValue() == null) {
			createVersion(gridPath, newValue, keyColNames);
			return;
		}
		VersionValue vv = current.getValue();
		String[] vvcolnames = vv.getColumnNames();
		TreeSet<String> names = new TreeSet<String>();
		if (vvcolnames != null) {
			names.addAll(Arrays.asList(vvcolnames));
		}
		names.addAll(newValue.getFieldNames());
		names.removeAll(ReservedFields.getNames());
		
		// keys
		TreeSet<String> keynames = new TreeSet<String>();
		if (vv.getPkColumnNames() != null) {
			keynames.addAll(Arrays.asList(vv.getPkColumnNames()));
		}
		// VerHistManager passes null when the business key is not JSON: no key names then.
		if (keyColNames != null) {
			keynames.addAll(Arrays.asList(keyColNames));
		}
		keynames.removeAll(ReservedFields.getNames());
		
		// Writes only when the merged set outgrows the stored column count, e.g. stored [a,b] plus
		// fields {b,c} gives [a,b,c], size 3 > 2; new key names alone never trigger an update.
		if (vvcolnames == null || names.size() > vvcolnames.length) {
			String[] columnNames = new String[names.size()];
			columnNames = names.toArray(columnNames);
			String[] keyColumnNames= new String[keynames.size()];
			keyColumnNames = keynames.toArray(keyColumnNames);
			updateVersion(gridPath, columnNames, null, keyColumnNames);
		}

	}

	/**
	 * Prefixes "/" to a non-empty path without one, so "orders" becomes "/orders"; null and "" are
	 * returned unchanged, and repeated calls are harmless.
	 */
	private String escapePath(String path) {
		if (!StringUtils.isEmpty(path) && !path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	/**
	 * Linear search by exact name; null for null arguments, no definitions or no match. Going
	 * through getFieldDefs may store default records as a side effect.
	 */
	@Override
	public AdfField getFieldDef(String gridPath, String fieldName) {
		
		if (gridPath==null||fieldName==null) return null;
		AdfField[] fds = this.getFieldDefs(gridPath);
		if (fds==null) return null;
		for (AdfField fd: fds){
			if (fieldName.equals(fd.getName())){
				return fd;
			}
		}
		
		return null;
	}

}
