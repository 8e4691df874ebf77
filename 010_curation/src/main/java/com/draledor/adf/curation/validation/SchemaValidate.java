/*
 * Checks a curation document's region tree before use. validate flattens every region and its
 * nested relations into a set, and builds a map from each region's alias (or path when the alias
 * is empty) to its column list. It then runs validateRegion on each region, sharing one set that
 * counts main regions. Validation fails unless exactly one main region exists, filters name a
 * parsing mode, and each expression's "left=alias.column" pairs refer to known columns.
 */
package com.draledor.adf.curation.validation;

import com.draledor.adf.curation.element.AdfCurationElement;
import com.draledor.adf.curation.element.RegionElement;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SchemaValidate {
    private static SchemaValidate instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SchemaValidate getInstance() {
        if (instance == null) {
            instance = new SchemaValidate();
        }
        return instance;
    }

    public boolean validate(AdfCurationElement adfCuration) {
        Set<RegionElement> mainRegion = new HashSet<>();
        Set<RegionElement> setRegion = new HashSet<>();
        Map<String, List<String>> map = new HashMap<>();
        // Top-level regions are keyed here and their relations below, so any region reachable
        // through relations can be the target of an "alias.column" reference.
        adfCuration.regions.forEach(region -> {
            setRegion.add(region);
            addRegion(region, setRegion);
            map.put(checkAlias(region), Arrays.asList(region.columns.split(",")));
            addRegion(region, map);
        });
        boolean b = true;
        for (RegionElement element : setRegion) {
            // mainRegion is filled as a side effect, so the zero-main check below only makes sense
            // after every region has been visited.
            b = instance.validateRegion(element, mainRegion,map);
            if (!b) {
                return false;
            }
        }
        if (mainRegion.size() <= 0) {
            LogUtil.getCoreLog().info("========== ERROR ========== :{}: require ONE main region in XML !", "101");
            return false;

        }
        return b;
    }

    /**
     * Walks the relation tree depth-first and adds the region and all its descendants; the set
     * keeps a region only once.
     */
    public void addRegion(RegionElement region, Set<RegionElement> set) {
        if (region.relations != null && region.relations.size() > 0) {
            region.relations.forEach(reg -> {
                set.add(region);
                addRegion(reg, set);
            });
        } else {
            set.add(region);
        }
    }

    /**
     * Keys each relation by alias or path and maps it to its comma-split columns; a later region
     * with the same key replaces the earlier entry.
     */
    public void addRegion(RegionElement region, Map<String, List<String>> map) {
        if (region.relations != null && region.relations.size() > 0) {
            region.relations.forEach(reg -> {
                map.put(checkAlias(reg), Arrays.asList(reg.columns.split(",")));
                addRegion(reg, map);
            });
        } else {
            map.put(checkAlias(region), Arrays.asList(region.columns.split(",")));
        }
    }

    /**
     * Returns false on the first rule broken; special characters in the path or columns only log
     * warnings and never fail validation.
     */
    private final boolean validateRegion(RegionElement regionElement, Set<RegionElement> mainRegion,Map<String, List<String>> map) {
        if (regionElement.mainRegion) {
            mainRegion.add(regionElement);
            LogUtil.getCoreLog().info("find a main region,region:{}", regionElement.getPath());
            // A second main region raises the shared set's size to 2, so the check fails on the
            // second main region that is visited.
            if (mainRegion.size() != 1) {
                LogUtil.getCoreLog().info("========== ERROR ========== :{}: require ONE main region in XML !", "101");
                return false;
            }
        }

        String filter = regionElement.getFilter();
        filter = filter == null ? "" : StringUtils.trim(filter);
        // A non-blank filter is accepted only when mvel or lucene is set.
        if (!StringUtils.isEmpty(filter) && !regionElement.isMvel() && !regionElement.isLucene()) {
            LogUtil.getCoreLog().info("========== ERROR ========== :{}: NOT Set Analytical Way For Reference Region's Filter ! [lucene=true | mvel=true]", regionElement.getPath());
            return false;
        }
        String[] split = regionElement.columns.split(",");
        List<String> list = Arrays.asList(split);
        List<String> specialList = Arrays.asList("#", "##", "$", "!", ",", ".", "@", "(", ")", "*", "&","^");
        specialList.forEach(entry -> {
            if (regionElement.path.contains(entry)) {
                LogUtil.getCoreLog().warn("========== WARNING ========== : special characters:{} in path:{}, please check!", entry, regionElement.getPath());
            }
            list.forEach(col -> {
                if (col.contains(entry)) {
                    LogUtil.getCoreLog().warn("========== WARNING ========== : special characters:{} in region:{} column:{}, please check!", entry, regionElement.getPath(), col);
                }
            });
        });

        String expression = regionElement.getExpression();
        if (StringUtils.isNotEmpty(expression)) {
            // Rejects "==", so that each part splits into at most one left and one right side.
            if (expression.contains("==")) {
                LogUtil.getCoreLog().info("{}: expression has 2 ==, region:{},expression:{}", "105", regionElement.getPath(), regionElement.getExpression());
                return false;
            }
            String expArr[] = expression.split(",");
            for (String exp : expArr) {
                String split1[] = exp.split("=");
                String leftStr =removeBlank(split1[0]);
                // The left side must exactly equal one of this region's own columns. Columns are
                // not trimmed, so with columns "id, name" the column " name" matches "id" but not
                // "name".
                long count = list.stream().filter(entry -> {
                    if (entry.equals(leftStr)) {
                        return true;
                    }
                    return false;
                }).count();
                if (count <= 0) {
                    LogUtil.getCoreLog().error("========== ERROR ========== :{}: please check that the column on the left side does not exist,region:{},expression:{}", "105", regionElement.getPath(), regionElement.getExpression());
                    return false;
                }

                // Each comma-separated part must contain "=" with a right side, otherwise the
                // region fails validation.
                if (split1.length < 2) {
                    LogUtil.getCoreLog().error("========== ERROR ========== :{}: please check that the column on the right side does not exist,region:{},expression:{}", "105", regionElement.getPath(), regionElement.getExpression());
                    return false;
                }
                String rightStr=removeBlank(split1[1]);
                // right side in the form "alias.column" is checked against the referenced region's columns
                String[] rrArr = rightStr.split("[.]");
                if (rrArr.length == 2) {
                    List<String> colList = map.get(removeBlank(rrArr[0]));
                    if (colList == null) {
                        LogUtil.getCoreLog().error("========== ERROR ========== :{}: please check that the column on the right side does not exist,region:{},expression:{}", "105", regionElement.getPath(), regionElement.getExpression());
                        return false;
                    }
                    if (!colList.contains(removeBlank(rrArr[1]))) {
                        LogUtil.getCoreLog().error("========== ERROR ========== :{}: please check that the column on the right side does not exist,region:{},expression:{}", "105", regionElement.getPath(), regionElement.getExpression());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes line breaks anywhere in the string, not only at its ends, and then trims. Null or
     * empty input gives "".
     */
    private String removeBlank(String s){
        if (StringUtils.isEmpty(s))
            return "";
        return s.replaceAll("\r\n","").replaceAll("\r","").replaceAll("\n","").trim();
    }
    private String checkAlias(RegionElement r) {
        if (StringUtils.isNotEmpty(r.alias)) {
            return r.alias;
        } else {
            return r.path;
        }
    }
}
