/*
 * Turns a curation XML document into a CurationContext. A shared XStream instance deserializes the
 * stream into element objects. toCurationContext then walks each region in order: it remaps paths
 * through a QA alias map built from a comma list and from properties bytes, and builds relation
 * definitions, wan shuffle parameters and aggregator parameters. After the regions it copies the
 * global settings and write targets. Parse failures are logged and yield null. validate separately
 * checks a document against an XML Schema.
 */
package com.draledor.adf.curation.schema;

import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.ExprUtils;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.WanShuffleTuborUtils;
import com.draledor.adf.curation.WanShuffleUtils;
import com.draledor.adf.curation.kafka.AvroSchemaUtils;
import com.draledor.adf.grid.cachegrid.CacheGridUtils;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;

public class CurationSchemaUtil {
    /**
     * Shared by every parse call; it is configured once in the static block below and not changed
     * afterwards within this class.
     */
    static XStream xStream = new XStream();

    static {
        // Default security is applied first and the wildcard permission is added after it, so only
        // types in this schema package are allowed for deserialization.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[]{CurationSchemaUtil.class.getPackage().getName() + ".*"});
        xStream.autodetectAnnotations(true);
        xStream.useAttributeFor(CurationElement.class);
        xStream.useAttributeFor(RegionElement.class);
        xStream.useAttributeFor(RelationElement.class);
        xStream.processAnnotations(AdfCurationElement.class);
        xStream.processAnnotations(CurationElement.class);
        xStream.processAnnotations(RegionElement.class);
        xStream.processAnnotations(RelationElement.class);
    }

    static XStream getXStream() {
        return xStream;
    }

    /**
     * Each shorter overload fills a default (null qaPaths, null aliasBytes, empty aggregateWay)
     * and ends in the four-argument form.
     */
    public final static CurationContext parse(InputStream in) {
        return parse(in, null);
    }

    public final static CurationContext parse(InputStream in, String qaPaths) {
        return parse(in, qaPaths, "");
    }

    public final static CurationContext parse(InputStream in, String qaPaths, String aggregateWay) {
        return parse(in, qaPaths, null, aggregateWay);
    }

    public final static CurationContext parse(InputStream in, String qaPaths, byte[] aliasBytes) {
        return parse(in, qaPaths, aliasBytes, "");
    }

    /**
     * Any failure, from reading the XML to building the context (including the self-join
     * ADFException), is logged and turned into a null result, so callers must check for null.
     */
    public final static CurationContext parse(InputStream in, String qaPaths, byte[] aliasBytes, String aggregateWay) {
        try {
            AdfCurationElement element = (AdfCurationElement) getXStream().fromXML(in);
            return toCurationContext(element.curation, qaPaths, aliasBytes, aggregateWay);
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Parse error", e);
            return null;
        }
    }

    /**
     * xml is used as the schema's system identifier. Any exception gives false, whether the schema
     * fails to load or the document is invalid, and the cause is not reported.
     */
    public final static boolean validate(String xml, InputStream in) {
        boolean valid = true;
        try {
            Source schemaFile = new StreamSource(xml);
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema(schemaFile);
            Validator validator = schema.newValidator();
            Source streamSource = new StreamSource(in);
            validator.validate(streamSource);
        } catch (Exception de) {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns null when the region or its aggregator is absent. Each field is registered on the
     * param. Fields with no aggregate function but with an expression are also joined into one
     * script, which is compiled once. Example: fields total (expr "a+b", no aggr) and qty (aggr
     * "sum") give the script "total=a+b;\n".
     */
    final static AggregatorParam processAggr(CurationContext context, RegionElement regionElement) {
        if (regionElement != null) {
            AggregatorElement aggrElement = regionElement.aggregator;
            if (aggrElement != null) {
                AggregatorParam param = new AggregatorParam();

                param.enableMVEL = regionElement.mvel;

                StringBuilder exprBuilder = new StringBuilder();
                aggrElement.fields.forEach(f -> {
                    param.addField(f.name, f.aggr, f.type, f.scale, f.expr, false,f.asKey);
                    if (StringUtils.isEmpty(f.aggr)) {
                        if (!StringUtils.isEmpty(f.expr)) {
                            exprBuilder.append(f.name).append("=").append(f.expr).append(";\n");
                        }
                    }
                });

                if (exprBuilder.length() > 0) {
                    String fullExpr = exprBuilder.toString();
                    Serializable compiled = ExprUtils.compileExpr(exprBuilder.toString());
                    LogUtil.getCoreLog().info("Client-side expr compiled:{}", fullExpr);
                    param.compiledSelectExpr = compiled;
                }

                // groupBy is split on '|' whenever it holds one, otherwise on commas. Only the
                // whole string is trimmed, so "a|b,c" yields the columns "a" and "b,c", and "a, b"
                // yields "a" and " b".
                String groupBy = StringUtils.trim(aggrElement.groupBy);
                String[] groupByColumns = null;
                int index = groupBy.indexOf("|");
                if (index != -1) {
                    groupByColumns = groupBy.split("\\|");
                } else {
                    groupByColumns = groupBy.split(",");
                }

                for (String name : groupByColumns) {
                    param.addField(name, true);
                }
                return param;
            }
        }
        return null;
    }


    /**
     * Entries from the alias bytes are put after the command entries, so for the same escaped key
     * the file mapping wins.
     */
    static final Map<String, String> processQAPaths(String qaPaths, byte[] aliasBytes) {
        Map<String, String> map1 = processQAPathsByCommand(qaPaths);
        Map<String, String> map2 = processQAPathsByFile(aliasBytes);
        Map<String, String> map = new HashMap<>();
        map.putAll(map1);
        map.putAll(map2);
        return map;
    }

    /**
     * aliasBytes are read as Java properties text. Pairs with a blank key or value are skipped,
     * and both sides are escaped. On an IOException the error is logged and whatever was collected
     * so far is returned.
     */
    static final Map<String, String> processQAPathsByFile(byte[] aliasBytes) {
        Map<String, String> qaPathMap = new HashMap<>();

        if (aliasBytes != null && aliasBytes.length > 0) {
            Properties prop = new Properties();
            try {
                InputStream in = new ByteArrayInputStream(aliasBytes);
                prop.load(in);
                prop.forEach((k, v) -> {
                    if (StringUtils.isNotBlank((String) k) && StringUtils.isNotBlank((String) v)) {
                        qaPathMap.put(GridPathNameUtil.escapePath(k.toString()), GridPathNameUtil.escapePath(v.toString()));
                        LogUtil.getCoreLog().info("{}={}", k, v);
                    }
                });
                in.close(); // 关闭流

            } catch (IOException e) {
                LogUtil.getCoreLog().error("processQAPathsByFile error:{}", e);
                e.printStackTrace();
            }
        }
        LogUtil.getCoreLog().info("processQAPathsByFile , get qaPathMap:{}", qaPathMap);
        return qaPathMap;
    }

    /**
     * Each non-blank comma-separated path maps to itself under a /qa prefix; for a path that
     * escapePath returns as "/orders", the entry is "/orders" to "/qa/orders". StringUtils.split
     * drops empty tokens.
     */
    static final Map<String, String> processQAPathsByCommand(String qaPaths) {
        Map<String, String> qaPathMap = new HashMap<>();
        if (StringUtils.isNotBlank(qaPaths)) {
            String[] pathArray = StringUtils.split(qaPaths, ",");
            if (pathArray != null && pathArray.length > 0) {
                for (String path : pathArray) {
                    if (StringUtils.isNotBlank(path)) {
                        String keyPath = GridPathNameUtil.escapePath(path);
                        String mappedPath = "/qa" + keyPath;
                        qaPathMap.put(keyPath, mappedPath);
                    }
                }
            }
        }
        LogUtil.getCoreLog().info("processQAPathsByCommand , get qaPathMap:{}", qaPathMap);
        return qaPathMap;
    }

    /**
     * The escaped path is replaced only when the map holds a non-blank value for it; otherwise the
     * escaped path itself is returned.
     */
    static final String getRealRegionPath(Map<String, String> qaPathMap, String regionPath) {
        String realPath = GridPathNameUtil.escapePath(regionPath);
        if (StringUtils.isNotBlank(qaPathMap.get(realPath))) {
            realPath = qaPathMap.get(realPath);
            LogUtil.getCoreLog().info("get realPath from:{} to:{}", regionPath, realPath);
        }
        return realPath;
    }


    final static CurationContext toCurationContext(CurationElement curationElement) {
        return toCurationContext(curationElement, null);
    }


    final static CurationContext toCurationContext(CurationElement curationElement, String qaPaths) {
        return toCurationContext(curationElement, qaPaths, null, "");
    }

    /**
     * Each region yields a RegionDefinition whose relations are registered on both the definition
     * and the context, after which its aggregator is attached. Context-wide settings are copied
     * only after all regions are done.
     */
    final static CurationContext toCurationContext(CurationElement curationElement, String qaPaths, byte[] aliasBytes, String aggregateWay) {
        CurationContext context = new CurationContext();

        Map<String, String> qaPathMap = processQAPaths(qaPaths, aliasBytes);

        curationElement.regions.forEach(r -> {
            RegionDefinition def = new RegionDefinition();

            String realPath;
            // The comparison uses the raw XML path, not the remapped one. Example: with
            // aggregateWay "READ" (case is ignored) and a region whose path equals mainRegion, the
            // path becomes "/cache" plus its mapped path, and that cache region is checked.
            if ((StringUtils.equalsIgnoreCase(aggregateWay, "read") && StringUtils.equals(r.path, curationElement.mainRegion)) ||
                    (StringUtils.equalsIgnoreCase(aggregateWay, "write") && StringUtils.equals(r.path, curationElement.viewRegion))) {
                // base 或 view 区域在 read/write 聚合方式下改用 /cache 前缀的路径
                realPath = "/cache" + getRealRegionPath(qaPathMap, r.path);
                CacheGridUtils.checkCacheRegion(realPath);
            } else {
                realPath = getRealRegionPath(qaPathMap, r.path);
            }
            def.path = realPath;


            def.naming = r.naming;

            def.mvel = r.mvel;

            if (!StringUtils.isEmpty(def.naming)) {
                // Registers the naming under the final path, including any /cache prefix.
                GridUtils.addPath(def.naming, def.path);
            }

            if (r.columns != null) {
                // Columns are split on commas and each one is trimmed.
                String[] columns = r.columns.split(",");
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = StringUtils.trim(columns[i]);
                }
                def.columns = columns;
            }

            // A missing filter becomes the empty string.
            def.filter = r.filter == null ? "" : r.filter;

            if (r.relations != null) {
                //key为region的path, value为Relation的对应关系
                r.relations.forEach(rel -> {
                    CurationContext.RelationDefinition relationDefinition = new CurationContext.RelationDefinition();
                    relationDefinition.isPrimary = rel.isPrimaryKey;

                    //key为region 的Path
                    String realRelationPath = getRealRegionPath(qaPathMap, rel.path);

                    relationDefinition.path = realRelationPath;
                    relationDefinition.expression = rel.expression;

                    // The relation key is the alias if one is given, else the raw unmapped XML
                    // path. This key indexes both the context's relation map and the wan shuffle
                    // parameter map.
                    if (StringUtils.isNotBlank(rel.alias)) {
                        relationDefinition.asKey = rel.alias;
                    } else {
                        relationDefinition.asKey = rel.path;
                    }

                    Map<String, CurationContext.RelationExpression> exprMap = null;
                    if (!StringUtils.isEmpty(rel.expression)) {
                        // The expression is trimmed before it is split and stored.
                        rel.expression = StringUtils.trim(rel.expression);
                        relationDefinition.expression = rel.expression;
                        // 取到expression的表情以|连接的情况.
                        int orIndex = StringUtils.indexOf(rel.expression, "||");

                        // The expression is split only when "||" appears after the first
                        // character. StringUtils.split treats each '|' as a separator and drops
                        // empty tokens, so "a=b||c=d" gives the expressions [a=b, c=d] and the
                        // expression "a=b".
                        if (orIndex > 0) {
                            String[] arr = StringUtils.split(rel.expression, "||");

                            relationDefinition.expressions = Arrays.asList(arr);

                            relationDefinition.expression = arr[0];
                        } else {
                            relationDefinition.expressions = Arrays.asList(relationDefinition.expression);
                        }

                        // The keys of the parsed map become the shuffle foreign-key columns below.
                        exprMap = relationDefinition.toRelationExpressions();

                        // Check and update the wan shuffle parameters
                        WanShuffleParam param = new WanShuffleParam();

                        List<RegionElement> regions = curationElement.regions;
                        // Shuffle columns come from the region with the same path and alias; if
                        // none matches, param.columns stays unset. A match with no columns leaves
                        // it unset as well.
                        for (RegionElement region : regions) {
                            // If several regions match, the columns of the last match are kept.
                            if (region.path.equals(rel.path)) {
                                if (StringUtils.equals(region.alias, rel.alias) && region.columns != null) {
                                    String[] columns = region.columns.split(",");
                                    for (int i = 0; i < columns.length; i++) {
                                        columns[i] = StringUtils.trim(columns[i]);
                                    }
                                    param.columns = columns;
                                }
                            }
                        }

                        param.fkColumns = exprMap.keySet().toArray(new String[0]);

                        String xmlFilter = rel.filter;
                        relationDefinition.shuffleKey = WanShuffleUtils.genShuffleKey(curationElement.mainRegion,
                                curationElement.viewRegion, rel.path, exprMap);
                        // A positive timestamp for the shuffle key narrows the filter to rows
                        // updated after it. Example: filter "x>1", deltaTime 500 and lucene false
                        // give "x>1 && " plus the update-time field name and ">500"; with lucene
                        // true the joining word is AND.
                        long deltaTime = WanShuffleTuborUtils.getShuffleTimestamp(relationDefinition.shuffleKey);
                        if (deltaTime > 0) {
                            String deltaFilter = ReservedFields.UPDATE_TIME.fieldName() + ">" + deltaTime;
                            if (StringUtils.isEmpty(xmlFilter)) {
                                param.filter = deltaFilter;
                            } else {
                                if (rel.lucene) {
                                    param.filter = xmlFilter + " AND " + deltaFilter;
                                } else {
                                    param.filter = xmlFilter + " && " + deltaFilter;
                                }
                            }
                            LogUtil.getCoreLog().info("get mapdb, use filter:{}", param.filter);
                        } else {
                            param.filter = rel.filter;
                        }
                        param.enableLucene = rel.lucene;
                        param.enableMVEL = rel.mvel;
                        // Taken from the XML directly, since context.chunkBytes is only set at the
                        // end.
                        param.chunkSize = curationElement.chunkBytes;
                        context.wanShuffleParamMap.put(relationDefinition.asKey, param);
                    } else {
                        // Without an expression no shuffle parameter is stored, and the shuffle
                        // key is built from a null expression map.
                        relationDefinition.shuffleKey = WanShuffleUtils.genShuffleKey(curationElement.mainRegion,
                                curationElement.viewRegion, rel.path, exprMap);
                    }
                    // A self join is detected by comparing raw XML paths. The check runs after the
                    // shuffle parameter has already been stored, and the exception aborts the
                    // whole parse.
                    if (StringUtils.equals(rel.path, r.path) && StringUtils.isBlank(rel.alias)) {
                        throw new ADFException("You must set \"alias\" on relation element when using self join.");
                    }

                    def.pathToRelations.put(relationDefinition.asKey, relationDefinition);
                    // A duplicate key only produces a warning; the later relation replaces the
                    // earlier one in both maps.
                    if (context.pathToRelations.containsKey(relationDefinition.asKey)) {
                        LogUtil.getCoreLog().warn("Path:{} has exist in relation ", relationDefinition.asKey);
                    }
                    context.pathToRelations.put(relationDefinition.asKey, relationDefinition);
                });
            }

            if (StringUtils.isNotBlank(r.alias)) {
                def.asKey = r.alias;
            } else {
                def.asKey = r.path;
            }
            // The definition is added before its aggregator is attached, so the aggregator is set
            // on the already-added object.
            context.addRegionDefine(def);

            //处理aggregator
            AggregatorParam aggregatorParam = processAggr(context, r);
            if (aggregatorParam != null) {
                def.aggregatorParam = aggregatorParam;
            }
        });

        context.mainPath = curationElement.mainRegion;
        context.viewPath = curationElement.viewRegion;

        context.chunkBytes = curationElement.chunkBytes;
        context.chunkSize = curationElement.chunkSize;
        context.parallelism = curationElement.parallelism;

        context.executionClassName = curationElement.executionClassName;

        context.onlyWriteToQueue = curationElement.onlyWriteToQueue;
        context.aggregateWay = aggregateWay;

        if (!StringUtils.isEmpty(curationElement.viewWriterClassName)) {
            context.viewWriterClassName = curationElement.viewWriterClassName;
        }
        setWriteToOption(context, curationElement);
        // failRegion is remapped in the same way as region paths, and failRegionMap records the
        // raw name against the mapped path.
        context.failRegion = getRealRegionPath(qaPathMap, curationElement.failRegion);
        context.failRegionMap.put(curationElement.failRegion, context.failRegion);
        LogUtil.getCoreLog().info("failRegion:{}", context.failRegion);
        return context;
    }

    /**
     * Values are matched without regard to case. A blank or unrecognized writeTo leaves the
     * context's flags as they were. A topic is set only for kafka and all.
     */
    final static void setWriteToOption(CurationContext context, CurationElement curationElement) {
        // 如果未设置writeTo, 则保持默认值.
        if (StringUtils.isNotBlank(curationElement.writeTo)) {
            if (StringUtils.equalsIgnoreCase("region", curationElement.writeTo)) {
                context.writeToRegion = true;
                context.writeToKafka = false;
            } else if (StringUtils.equalsIgnoreCase("kafka", curationElement.writeTo)) {
                context.writeToRegion = false;
                context.writeToKafka = true;
                setTopic(context, curationElement);
            } else if (StringUtils.equalsIgnoreCase("all", curationElement.writeTo)) {
                context.writeToRegion = true;
                context.writeToKafka = true;
                setTopic(context, curationElement);
            } else if (StringUtils.equalsIgnoreCase("none", curationElement.writeTo)) {
                context.writeToRegion = false;
                context.writeToKafka = false;
            }
        }
        LogUtil.getCoreLog().info("writeToRegion:{}, writeToKafka:{}, Topic:{}, failRegion:{}",
                context.writeToRegion, context.writeToKafka, context.topic);
    }


    /**
     * The topic comes from the XML, otherwise from the kafka.topic property with its built-in
     * default, and is then passed through correctTopic.
     */
    final static void setTopic(CurationContext context, CurationElement curationElement) {
        // 如果配置了topic, 则取自配置的topic, 如果配置文件也没有配置, 则提供一个默认的值.
        String topic;
        if (StringUtils.isNotBlank(curationElement.topic)) {
            topic = curationElement.topic;
        } else {
            topic = ADFConfigHelper.getProperty("kafka.topic", "ce_all_in_one");
        }
        // 纠正错误的topic.
        context.topic = AvroSchemaUtils.correctTopic(topic);
    }
}
