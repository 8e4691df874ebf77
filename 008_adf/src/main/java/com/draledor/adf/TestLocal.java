/*
 * Runs curation rules locally from an XML resource on the classpath. testLocal parses each
 * curation element into the shared curationContext and resolves its region names through alisMap
 * and qaMap. It then calls execute, which builds raw events from the main region, runs the
 * configured processor class, and writes the results to regions and, when a topic is set, to
 * Kafka. Alias and QA mappings live in static maps, so getRealRegion can also serve other classes
 * once setQaMap and the XML scan have filled them.
 */
package com.draledor.adf;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.remote.RawDataHelper;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.logic.IEventProcessor;
import com.draledor.adf.curation.logic.RawDataEvent;
import com.draledor.adf.curation.logic.RawDataEventImpl;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.domain.CurationContext;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.util.Utils;
import com.draledor.adf.write.kafka.KafkaWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestLocal {

	/**
	 * Static alias-to-path map, filled from region elements that carry an alias. It grows across
	 * curation nodes and instances, and a later alias with the same name overwrites an earlier
	 * one.
	 */
	private static Map<String, String> alisMap = new HashMap<>();
	/**
	 * Static path-to-QA-path map filled by setQaMap; getRealRegion applies it after the alias
	 * step.
	 */
	private static Map<String, String> qaMap = new HashMap<>();
	private static ADFService adfService = ADFContext.getBean(ADFService.class);
	public static boolean DEBUG_LOCAL = ADFConfigHelper.getBoolean("debug_local");
	/**
	 * One context per instance, overwritten for each curation element, so its values describe only
	 * the element being processed.
	 */
	private CurationContext curationContext = new CurationContext();

	/**
	 * 执行当前配置的规则
	 */
	private void execute() {
		RawDataHelper rawHelper = RawDataHelper.getInstance();
		List<RawDataEvent> list = new ArrayList<>();
		List<String> listMainRegion = adfService.onPath(curationContext.getMainRegion()).queryForList(curationContext.getMainFilter());
		// With no rows matching the main filter, the processor is never loaded or run.
		if(listMainRegion==null || listMainRegion.size()<=0) {
			return;
		}
		// One stored key is read so its JSON field names define the key shape. Each main row's key
		// is rebuilt from those fields: for a sample key {"id":1,"type":"a"} and a row
		// {"id":5,"type":"b","name":"x"}, keyJson becomes {"id":5,"type":"b"}.
		List<Object> sampleKeys = adfService.onPath(curationContext.getMainRegion()).queryOql(String.format("select e.key from %s.entrySet e limit 1", curationContext.getMainRegion()));
		if(sampleKeys!=null && sampleKeys.size()>0) {
			Map map = JsonUtils.jsonToObject(sampleKeys.get(0).toString(),Map.class);
			Set<String> keySet = map.keySet();
			for(String mainData:listMainRegion) {
				Map keyMap = new LinkedHashMap<>();
				map = JsonUtils.jsonToObject(mainData,Map.class);
				for(String key:keySet) {
					keyMap.put(key, map.get(key));
				}
				String keyJson = JsonUtils.objectToJson(keyMap);
				// The raw value is fetched again by the rebuilt key, so the event carries the
				// stored entry rather than the query row.
				RawDataEvent rawDataEvent = new RawDataEventImpl(keyJson,rawHelper.fetchByKey(curationContext.getMainRegion(), keyJson),null);
				list.add(rawDataEvent);
			}
		}
		try {
			// The processor is created by reflection from executionClassName, so that class needs
			// a public no-argument constructor and must implement IEventProcessor.
			Class<?> processorClass = Class.forName(curationContext.getMainClass());
			IEventProcessor processor = (IEventProcessor) processorClass.newInstance();
			List<ViewResultItem> viewList = processor.process(list);
			if (viewList != null && viewList.size() > 0) {
				for (ViewResultItem viewResultItem : viewList) {
					// Items that carry their own path are stored there; all other items go to the
					// resolved view region.
					if (StringUtils.isNotBlank(viewResultItem.getPath())) {
						adfService.onPath(viewResultItem.getPath()).put(viewResultItem.getKey(), viewResultItem.getValue());
					} else {
						adfService.onPath(curationContext.getViewRegion()).put(viewResultItem.getKey(), viewResultItem.getValue());
					}
				}
				// Kafka output happens only when the curation element had a topic attribute, and
				// only for items with no path of their own.
				if (StringUtils.isNotBlank(curationContext.getTopic())) {
					curationContext.setWriter(KafkaWriter.getInstance());
					curationContext.getWriter().init();
					try {
						for (ViewResultItem viewResultItem : viewList) {
							if (StringUtils.isBlank(viewResultItem.getPath())) {
								sendToKafka(viewResultItem);
							}
						}
					} catch (Exception e) {
						curationContext.getWriter().close();
						// After the writer is closed, the exception is rethrown so the outer catch
						// prints it and the end message is skipped.
						throw e;
					}
					// The end message is sent only when every send above succeeded.
					curationContext.getWriter().sendEndMsg(curationContext.getTopic(),curationContext.getJobId(),1,viewList.size(),1);
					curationContext.getWriter().close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void sendToKafka(ViewResultItem viewResultItem) {
		WriteChunk chunk = new WriteChunk();
		Map<String, Object> ColumnsMap = viewResultItem.getValue();
		// Column names and values come from the keySet and values of the same unmodified map, so
		// column i lines up with value i in the single-row chunk.
		chunk.setColumns(ColumnsMap.keySet().toArray(new String[0]));
		// Column values keep their own types; KafkaWriter.send takes an Object[].
		Object[] varr = ColumnsMap.values().toArray();

		chunk.getkValueList().add(new PdxKValue(viewResultItem.getKey(), varr));
		curationContext.getWriter().send(curationContext.getViewRegion(), chunk, curationContext.getTopic(), curationContext.getJobId());
	}


	public void testLocal(String xml){

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// One job id is shared by every curation element handled in this call.
		curationContext.setJobId(Utils.getJobId());
		// QA mappings are loaded before any region name is resolved.
		setQaMap();
		DocumentBuilder db;
		try {
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			db = factory.newDocumentBuilder();
			// An unknown resource name gives a null URL; the resulting exception is caught below
			// and ends the whole run.
			URL url = getClass().getClassLoader().getResource(xml);
			Document doc;
			doc = db.parse(url.openStream());
			// Children of the document's first node, which is expected to be the root element that
			// holds the curation elements.
			NodeList Nodes = doc.getChildNodes().item(0).getChildNodes();

			for (int i = 0; i < Nodes.getLength(); i++) {
				Node node = Nodes.item(i);
				if(node.getNodeName().equals("#text")){
					continue;
				}
				if(node.getNodeName().equals("curation")){
					System.out.println(node);
					NamedNodeMap attributesMap = node.getAttributes();
					// A missing mainRegion, viewRegion or executionClassName attribute throws here
					// and stops the processing of all later curation elements.
					curationContext.setMainRegion(attributesMap.getNamedItem("mainRegion").getNodeValue());
					curationContext.setViewRegion(attributesMap.getNamedItem("viewRegion").getNodeValue());
					curationContext.setMainClass(attributesMap.getNamedItem("executionClassName").getNodeValue());
					// This first scan compares region paths against the names as written in the
					// attributes, before alias resolution.
					getMainAliAsMap(node.getChildNodes());
					// Alias resolution here also sees aliases from this curation node, since
					// getMainAliAsMap fills alisMap before this.
					curationContext.setMainRegion(getRealRegion(curationContext.getMainRegion()));
					curationContext.setViewRegion(getRealRegion(curationContext.getViewRegion()));
					// The topic is reset so that a topic from an earlier curation element does not
					// carry over.
					curationContext.setTopic(null);
					if(attributesMap.getNamedItem("topic")!=null){
						curationContext.setTopic(attributesMap.getNamedItem("topic").getNodeValue());
					}
					curationContext.setMainFilter("*:*");
					// The second scan compares against the resolved paths. A filter found here
					// replaces the "*:*" default, and view columns are read again.
					getMainAliAsMap(node.getChildNodes());

					// Runs only for curation elements.
					execute();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * If a regions child is present, its children are scanned instead of the given list. For
	 * region elements, the first path match with the main region supplies the filter list and the
	 * first path match with the view region supplies the columns. Every region with an alias also
	 * registers it.
	 */
	private void getMainAliAsMap(NodeList nodeList){
		boolean findMainRegion = false;
		boolean findViewRegion = false;

		for(int i=0;i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			if(node.getNodeName().equals("#text")){
				continue;
			}
			if(node.getNodeName().equals("regions")){
				nodeList = node.getChildNodes();
				break;
			}
		}
		NodeList fliterNodeList = null;
		for(int i=0;i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			if(node.getNodeName().equals("#text")){
				continue;
			}
			if(!findMainRegion && node.getNodeName().equals("region") && node.getAttributes().getNamedItem("path")!=null &&node.getAttributes().getNamedItem("path").getNodeValue().equals(curationContext.getMainRegion())){
				fliterNodeList = node.getChildNodes();
				findMainRegion = true;
			}
			if(!findViewRegion && node.getNodeName().equals("region") && node.getAttributes().getNamedItem("path")!=null && node.getAttributes().getNamedItem("path").getNodeValue().equals(curationContext.getViewRegion())){
				findViewRegion = true;
				getViewColumns(node.getChildNodes());
			}
			if(node.getNodeName().equals("region") && node.getAttributes().getNamedItem("alias")!=null){
				// A region with an alias but no path attribute throws here.
				alisMap.put(node.getAttributes().getNamedItem("alias").getNodeValue(),node.getAttributes().getNamedItem("path").getNodeValue());
			}
		}
		// When no main region matched, the list is null and the current filter stays as it was.
		getMainFliter(fliterNodeList);
	}

	/**
	 * Uses the full text content of the first filter element as the main filter.
	 */
	private void getMainFliter(NodeList nodeList){
		if(nodeList!=null){
			for(int i=0;i<nodeList.getLength();i++){
				Node node = nodeList.item(i);
				if(node.getNodeName().equals("#text")){
					continue;
				}
				if(node.getNodeName().equals("filter")){
					curationContext.setMainFilter(node.getTextContent());
					break;
				}
			}
		}
	}

	/**
	 * Uses the full text content of the first columns element as the view columns.
	 */
	private void getViewColumns(NodeList nodeList){
		if(nodeList!=null) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if(node.getNodeName().equals("#text")){
					continue;
				}
				if(node.getNodeName().equals("columns")){
					curationContext.setViewColumns(node.getTextContent());
					break;
				}
			}
		}
	}

	/**
	 * Resolves in two steps, alias first and then QA mapping: alias "orders" to "/orders", with
	 * "/orders" listed in qaPaths, yields "/qa/orders". Names found in neither map come back
	 * unchanged.
	 */
	public static String getRealRegion(String region){
		if(alisMap.containsKey(region)){
			region = alisMap.get(region);
		}
		if(qaMap.containsKey(region)){
			region = qaMap.get(region);
		}
		return region;
	}
	
	
	/**
	 * Fills qaMap from two sources: the properties file named by qa_region_alias, then the
	 * comma-separated qaPaths list. Entries from qaPaths overwrite file entries that have the same
	 * key.
	 */
	private void setQaMap(){
		
		
		String qaProperties = ADFConfigHelper.getProperty("qa_region_alias");
		if(StringUtils.isNotBlank(qaProperties)){
			try{
				ClassLoader  classLoader =  getClass().getClassLoader();  
				InputStream   inputStream = classLoader.getResourceAsStream(qaProperties);     
				 if(inputStream != null){
					 Properties prop1 = new Properties();

					 prop1.load(inputStream);
					 Set<Map.Entry<Object, Object>> proSet = prop1.entrySet();
					 Iterator<Map.Entry<Object, Object>> iter= proSet.iterator();
					 while(iter.hasNext()){
						 Map.Entry<Object, Object> entry = iter.next();
						 qaMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
					 }
				 }

			}catch (IOException e) {
			}
		}
		
		String qaPathsFromPros = ADFConfigHelper.getProperty("qaPaths","");
		
		if(StringUtils.isNotBlank(qaPathsFromPros)){
			String[] qaPathsArray = qaPathsFromPros.split(",");

			for (String path : qaPathsArray) {
				// Each path maps to itself under the "/qa" prefix. The split does not trim, so a
				// space after a comma stays part of the path.
				qaMap.put(path, "/qa" + path);
			}
		}

		
	}


}
