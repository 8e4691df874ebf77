/*
 * Generates the XML descriptor and the Java source for one adf-curation element by filling entity
 * objects and rendering Velocity templates. Both builder methods first run schema validation,
 * which runs once and is then cached, and they return false if it fails. builderCEXml copies tag
 * attributes and flattens the region tree before rendering template/xml.vm. builderCEJavaCode
 * collects key columns, refs nested in if/else-if/else chains, methods, UDFs, filters, variables,
 * multiply and set elements, derives import lines from hooks, and picks one of four Java templates
 * by type. Each method registers its output file name in the shared VOEntity map.
 */
package com.draledor.adf.curation.schema;

import com.draledor.adf.curation.element.AdfCurationElement;
import com.draledor.adf.curation.element.ColumnElement;
import com.draledor.adf.curation.element.IfAndElseElement;
import com.draledor.adf.curation.element.MultiplyElement;
import com.draledor.adf.curation.element.RefElement;
import com.draledor.adf.curation.element.RegionElement;
import com.draledor.adf.curation.entity.VOEntity;
import com.draledor.adf.curation.entity.VOImport;
import com.draledor.adf.curation.entity.Variable;
import com.draledor.adf.curation.util.FileUtil;
import com.draledor.adf.curation.util.VelocityUtil;
import com.draledor.adf.curation.validation.SchemaValidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CurationFullBuilder extends CurationBuilder {

	/**
	 * Cached result of the first schema validation; it has meaning only once flag is true.
	 */
	private boolean valid;

	public CurationFullBuilder(AdfCurationElement adfCuration) {
		this.adfCuration = adfCuration;
	}

	/**
	 * Schema validation runs only on the first call; later calls return the result of that first
	 * check.
	 */
	private final boolean validate() {
		SchemaValidate instance = SchemaValidate.getInstance();
		if (!flag) {
			flag = true;
			boolean validate = instance.validate(adfCuration);
			valid = validate;
			return validate;
		}

		return valid;
	}

	/**
	 * create curation xml
	 */
	public boolean builderCEXml() {
		boolean validate = validate();
		if (!validate) {
			return false;
		}
		// adf-curation tag
		xmlEntity.setViewRegionPath(adfCuration.viewRegion.name);
		xmlEntity.setViewRegion(adfCuration.viewRegion);
		xmlEntity.setExecutionClassName(adfCuration.executionClassName);
		xmlEntity.setChunkBytes(adfCuration.chunkBytes);
		xmlEntity.setChunkSize(adfCuration.chunkSize);
		xmlEntity.setParallelism(adfCuration.parallelism);
		xmlEntity.setPartitionPerServer(adfCuration.partitionPerServer);
		xmlEntity.setWriteTo(adfCuration.writeTo);
		xmlEntity.setTopic(adfCuration.topic);

		VOEntity voEntity = VOEntity.getInstance();
		// Registers the XML file name with its path prefix in the shared map before the file is
		// written below.
		voEntity.put(adfCuration.getXmlName(), adfCuration.xmlPathPrefix);

		// region
		adfCuration.regions.forEach(region -> {
			// mainRegion
			if (region.mainRegion) {
				// If several regions are marked main, the last one in list order wins, because
				// each overwrites the one before.
				xmlEntity.setMainRegion(region);
				xmlEntity.setMainRegionPath(region.path);
			}
			// Every region, main or not, goes through addRegion, so its relations are flattened as
			// well.
			addRegion(region);
		});
		// The view region is added last as a synthetic region; e.g. view columns id and name give
		// columns "id,name", and its path is the view region name.
		List<String> columns = new ArrayList<String>();
		adfCuration.viewRegion.columns.forEach(col -> {
			columns.add(col.name);
		});
		RegionElement viewElement = new RegionElement();
		viewElement.columns = StringUtils.join(columns, ",");
		viewElement.path = xmlEntity.getViewRegionPath();
		xmlEntity.getRegions().add(viewElement);

		// build region
		context.put("xmlEntity", xmlEntity);
		StringBuffer buffer = VelocityUtil.generateCEInstance(context, "template/xml.vm");
		FileUtil.writeFile(buffer, adfCuration.getXmlName(), "xml");
		return true;
	}

	/**
	 * Walks the relation tree depth first: a region with relations goes into the
	 * region-to-relation map with its children and is not added to the list itself, and only leaf
	 * regions are added. E.g. A with relations B and C, where B has D, gives the map entries A to
	 * [B,C] and B to [D], and the list D then C.
	 */
	public void addRegion(RegionElement region) {
		if (region.relations != null && region.relations.size() > 0) {
			xmlEntity.getRegionToRelation().put(region, region.relations);
			region.relations.forEach(reg -> {
				addRegion(reg);
			});
		} else {
			xmlEntity.getRegions().add(region) ;
		}
	}

	@Override
	public boolean builderCEJavaCode() {
		boolean validate = validate();
		if (!validate) {
			return false;
		}
		// adf-curation tag
		codeEntity.setExecutionClassName(adfCuration.executionClassName);
		// Simple class name, e.g. "x.y.Job" gives "Job"; this name plus ".java" is also the name
		// the source is written under at the end.
		codeEntity.setClassName(getExecutionClassName(adfCuration.executionClassName));

		codeEntity.setFailRegion(adfCuration.getFailRegion());
		codeEntity.setGlobalVariable(adfCuration.getGlobalVariable());
		codeEntity.setType(adfCuration.type);

		// map java file name to its base path
		VOEntity voEntity = VOEntity.getInstance();
		voEntity.put(StringUtils.join(new String[] { getExecutionClassName(adfCuration.executionClassName), ".java" }),
				codeEntity.getBasepath());

		// column
		adfCuration.viewRegion.columns.forEach((ColumnElement col) -> {
			// Primary-key column names are collected into the key list in column order.
			if (col.isPK) {
				codeEntity.getKeyList().add(col.name);
			}
			// add basic ref in col
			col.getRefs().forEach(r -> {
				// The column's own refs are kept as basic refs, because the ref list is replaced
				// next by the flattened list, which also holds refs nested in if/else chains.
				col.getBasicRefs().add(r);
			});
			// get if and else-if else and ref element list,and cllect ref
			List<RefElement> refList = this.findRelateRefsBasic(col);
			// replace basic ref in col ref
			col.setRefs(refList);
			if (refList != null)
				refList.forEach(r -> {
					// Every ref of every column is also collected here, duplicates kept, for the
					// variable and import passes below.
					codeEntity.getRefs().add(r);
				});
			codeEntity.getColumns().add(col);
		});

		// method
		if (adfCuration.methods != null)
			adfCuration.methods.forEach(m -> {
				codeEntity.getMethods().add(m);
			});

		// udf
		if (adfCuration.udfs != null)
			adfCuration.udfs.forEach(u -> {
				codeEntity.getUdfs().add(u);
				// Only UDFs with an empty parameter enter the name-to-udf map, and a repeated name
				// overwrites the earlier entry; parameterised UDFs appear only in the list.
				if (StringUtils.isEmpty(u.parameter))
					codeEntity.getUdfMap().put(u.name, u.udf);
			});

		//filter
		if (adfCuration.viewRegion.filters != null)
			adfCuration.viewRegion.filters.forEach(f->{
				// addImport calls indexOf on the hook, so each filter must carry a non-null hook.
				this.addImport(f.getHook());
				codeEntity.getFilters().add(f);
				
			});
		// var
		if (adfCuration.viewRegion.vars != null)
			adfCuration.viewRegion.vars.forEach(src -> {
				Variable variable = new Variable();
				variable.setName(src.getName());
				if (StringUtils.isNotEmpty(src.getValue()))
					variable.setValue(src.getValue().replaceAll("'", "\""));
				if (StringUtils.isNotEmpty(src.getHook()))
					variable.setHook(src.getHook());
				variable.setTrim(src.isTrim());
				variable.setType(src.getType());
				codeEntity.getVars().add(variable);
			});

		// add ref parameter to var
		if (codeEntity.getRefs() != null && codeEntity.getRefs().size() > 0) {
			codeEntity.getRefs().forEach(ref -> {
				// Each comma-separated parameter becomes an empty-valued variable named by the
				// trimmed text, e.g. the value a, "x", b adds variables a and b.
				String value = ref.getValue();
				if (StringUtils.isNotEmpty(value)) {
					String[] params = value.split(",");
					for (String param : params) {
						// contains dynamic param
						if (param.contains("\"")) {
							continue;
						}
						codeEntity.getVars().add(new Variable(param.trim(), ""));
					}
				}
			});
		}
		/**
		 * process data for multiply
		 */
		processMultiplyData() ;
		// Columns whose name matches a collected variable are marked not to show as variables.
		// This runs after the view-var, ref and secondary-multiply passes have filled the list,
		// while variables from multi values are added only later below.
		if (codeEntity.getVars() != null)
			for (Variable var : codeEntity.getVars()) {
				for (ColumnElement columnElement : codeEntity.getColumns()) {
					if (var.getName().equals(columnElement.getName())) {
						columnElement.setShowVariable(false);
					}
				}
			}
		// ref use udf
		codeEntity.getRefs().forEach(entry -> {
			// Refs with a hook get import lines the same way filters do.
			if (StringUtils.isNotEmpty(entry.getHook())) {
				String hook = entry.hook;
				this.addImport(hook) ;
			}
		});

		// multi
		if (adfCuration.viewRegion.multis != null)
			adfCuration.viewRegion.multis.forEach(m -> {
				codeEntity.getMultiList().add(m);
				// get var from value attrs
				String val = m.getValue();
				if (!StringUtils.isEmpty(val)) {
					// Names are not trimmed, so "a, b" yields variables "a" and " b".
					String[] split = val.split(",");
					for (String s : split) {
						Variable variable = new Variable();
						variable.setName(s);
						codeEntity.getVars().add(variable);
					}
				}
			});

		// set
		if (adfCuration.viewRegion.sets != null)
			adfCuration.viewRegion.sets.forEach(s -> {
				codeEntity.getSets().add(s);
			});

		// build java code
		context.put("codeEntity", codeEntity);
		StringBuffer buffer = null;
		// Type "M" uses the multiply-region template when processMultiplyData set a main multiply
		// element, and the plain multiply template otherwise. "M2" uses the second region
		// template, and any other type, null included, uses java.vm.
		if ("M".equals(adfCuration.getType())) {
			if(codeEntity.getMainMultiply()!=null){
				buffer = VelocityUtil.generateCEInstance(context, "template/java-multiply-region.vm");
			}else{
				buffer = VelocityUtil.generateCEInstance(context, "template/java-multiply.vm");
			}
		} else if("M2".equals(adfCuration.getType())){
			buffer = VelocityUtil.generateCEInstance(context, "template/java-multiply-region2.vm");
		}else {
			buffer = VelocityUtil.generateCEInstance(context, "template/java.vm");
		}
		FileUtil.writeFile(buffer, StringUtils.join(new String[] { codeEntity.getClassName(), ".java" }), "java");
		return true;
	}

	/**
	 * Takes the hook text before its first dot, e.g. "DateInner.format" gives "DateInner". Each
	 * VOImport entry, cast to String, that contains that text is added as an import with its last
	 * dot-suffix cut and slashes turned into dots, so "com/draledor/inner/DateInner.java" becomes
	 * "com.draledor.inner.DateInner". Matching is by substring, so one hook can add several
	 * imports.
	 */
	private void addImport(String hook) {
		
		VOImport voImport = VOImport.getInstance();
		// A hook without a dot names no class, so it needs no import.
		int dot = hook.indexOf(".");
		if (dot < 0) {
			return;
		}
		String importClass = hook.substring(0, dot);
		voImport.forEach(clazzFull->{
			String cf = (String)clazzFull;
			if(cf.contains(importClass)){
				int indexOf = cf.lastIndexOf(".") ;
				String substring = cf.substring(0, indexOf);
				codeEntity.getImportClass().add(substring.replaceAll("/", "."));
			}
		});
		
	}

	/**
	 * multiply data
	 */
	private final void processMultiplyData() {
		// Must run after the columns pass, since findMultiplyElement removes columns the code
		// entity already holds.
		this.findMultiplyElement();
		// there is multiply element
		if (codeEntity.getListSubMultiply() != null && codeEntity.getListSubMultiply().size() > 0) {
			// get all var from multiply value
			this.processVarOfMultiply();
			// get minimum order element
			MultiplyElement minElement = this.findMinElement();
			// The lowest-order element is taken out of the sub list and becomes the main multiply,
			// which for type "M" selects the multiply-region template.
			codeEntity.setMainMultiply(minElement);
		}
	}

	private final void processVarOfMultiply() {
		codeEntity.getListSubMultiply().forEach(m -> {
			String var = m.getVar();
			// Each comma-separated name in the element's var becomes a variable with no value,
			// e.g. "p,q" adds p and q.
			String[] split = var.split(",");
			for (String v : split) {
				Variable variable = new Variable();
				variable.setName(v);
				codeEntity.getVars().add(variable);
			}
		});
	}

	private final MultiplyElement findMinElement() {
		List<MultiplyElement> listSubMultiply = codeEntity.getListSubMultiply();
		// Sorts the shared list in place by ascending order, e.g. orders 3,1,2 become 1,2,3;
		// List.sort is stable, so equal orders keep their relative order. Removing index 0 leaves
		// only the remaining elements in the list.
		listSubMultiply.sort(new Comparator<MultiplyElement>() {
			@Override
			public int compare(MultiplyElement o1, MultiplyElement o2) {
				int order1 = o1.order;
				int order2 = o2.order;
				return order1 > order2 ? 1 : order1 == order2 ? 0 : -1;
			}
		});
		return listSubMultiply.remove(0);
	}

	/**
	 * get multiply element,put multiply element without method into multiplyMap,
	 * others into listSubMultiply
	 */
	private final void findMultiplyElement() {
		// A multiply with no method has its comma-separated values stored under the column name,
		// e.g. "a,b" maps the column to [a, b], and such a column without an if element is removed
		// from the code entity. A multiply with a method goes to the sub list instead.
		adfCuration.viewRegion.columns.forEach(col -> {
			MultiplyElement multiply = col.getMultiply();
			if (multiply != null) {
				// 多值
				if (StringUtils.isEmpty(multiply.getMethod())) {
					String value = multiply.getValue();
					String[] split = value.split(",");
					codeEntity.getMultiplyMap().put(col.getName(), Arrays.asList(split));
					// 去除多值中无if的列，精简生成的代码
					if (col.getIfElement() == null) {
						codeEntity.removeColumnElements(col.getName());
					}
				} else {// 次级多值
					codeEntity.getListSubMultiply().add(multiply);
				}
			}
		});
	}

	/**
	 * 将多层if circle解套为列表
	 */
	private List<RefElement> findRelateRefsBasic(ColumnElement col) {
		// basic level
		List<RefElement> basicRefList = col.getRefs();
		// At this point col.getRefs() still returns the column's original refs, because setRefs
		// runs only after this method returns.
		IfAndElseElement basicIf = col.getIfElement();
		List<IfAndElseElement> basicElseIf = col.getElseIfElement();
		IfAndElseElement basicElse = col.getElseElement();
		// basic builder
		List<RefElement> resultList = new ArrayList<RefElement>();

		if (basicRefList != null && basicRefList.size() > 0) {
			List<RefElement> refList = new ArrayList<RefElement>();
			basicRefList.forEach(r -> {
				// 基层ref收集
				refList.add(r);
				// Each direct ref is followed at once by the refs found in its own if, else-if and
				// else branches.
				refList.addAll(this.findElements(r.getIfElement(), r.getElseIfElement(), r.getElseElement()));
			});
			resultList.addAll(refList);
		}
		// pick up basic if element
		if (basicIf != null || basicElseIf != null || basicElse != null) {
			// 基层if-elseif-else
			List<RefElement> elements = this.findElements(basicIf, basicElseIf, basicElse);
			// Refs from the column's own if chain come after all the direct refs.
			resultList.addAll(elements);
		}
		return resultList;
	}

	/**
	 * find all ref in if else circle
	 */
	private List<RefElement> findElements(IfAndElseElement basicIf, List<IfAndElseElement> basicElseIf,
			IfAndElseElement basicElse) {
		// Branches are searched in the order if, each else-if, then else; a branch with a null ref
		// is skipped entirely, even if it holds nested ifs.
		List<RefElement> refList = new ArrayList<RefElement>();
		// find subRef in if
		if (basicIf != null && basicIf.getRef() != null) {
			refList.addAll(this.findRefsInIf(basicIf));
		}
		// find subRef in basic elseif
		if (basicElseIf != null && basicElseIf.size() > 0) {
			for (IfAndElseElement elseif : basicElseIf) {
				if (elseif != null && elseif.getRef() != null) {
					refList.addAll(this.findRefsInIf(elseif));
				}
			}
		}
		// find subRef in basic else
		if (basicElse != null && basicElse.getRef() != null) {
			refList.addAll(this.findRefsInIf(basicElse));
		}

		return refList;
	}

	private List<RefElement> findRefsInIf(IfAndElseElement basicIf) {
		// The nested else-if and else branches are searched only when a nested if exists; each
		// level recurses through findRefsInIf.
		List<RefElement> retList = new ArrayList<RefElement>();
		// find direct sub ref in if
		if (basicIf.getRef() != null) {
			retList = this.findRelateRefs(basicIf.getRef());
		}
		// find if in if
		if (basicIf.getIfElement() != null) {
			// 递归if中
			retList.addAll(this.findRefsInIf(basicIf.getIfElement()));
			// find elseif in if
			if (basicIf.getElseIfElement() != null && basicIf.getElseIfElement().size() > 0) {
				for (IfAndElseElement elseif : basicIf.getElseIfElement()) {
					retList.addAll(this.findRefsInIf(elseif));
				}
			}
			// find else in if
			if (basicIf.getElseElement() != null) {
				retList.addAll(this.findRefsInIf(basicIf.getElseElement()));
			}
		}

		return retList;
	}

	private List<RefElement> findRelateRefs(RefElement basicRef) {
		// Returns the ref, then the refs reached by following if elements downward, then the refs
		// held directly on its else-if and else elements, which are not searched any deeper. A
		// null ref gives an empty list. getElseIfElement must return a list, because it is
		// iterated without a null check.
		List<RefElement> retList = new ArrayList<RefElement>();
		pickUp: if (basicRef == null) {
			break pickUp;
		} else {
			// add ref
			retList.add(basicRef);
			// if loop
			retList = this.recurseIf(basicRef, retList);
			// else-if loop
			List<IfAndElseElement> elseIfList = basicRef.getElseIfElement();
			for (IfAndElseElement e : elseIfList) {
				if (e.getRef() != null) {
					retList.add(e.getRef());
				}
			}
			IfAndElseElement elseE = basicRef.getElseElement();
			if (elseE != null && elseE.getRef() != null) {
				retList.add(elseE.getRef());
			}
		}
		return retList;
	}

	private List<RefElement> recurseIf(RefElement e, List<RefElement> list) {
		// Follows the chain ref, if, ref, if and so on, appending each if's ref until an if is
		// missing or has no ref; e.g. R1 whose if holds R2, whose if holds R3, appends R2 then R3.
		// Returns the same list it was given.
		pickup: if (e == null || e.getIfElement() == null) {
			break pickup;
		} else {
			if (e.getIfElement() != null && e.getIfElement().getRef() != null) {
				list.add(e.getIfElement().getRef());
				return this.recurseIf(e.getIfElement().getRef(), list);
			} else {
				break pickup;
			}
		}
		return list;
	}

}
