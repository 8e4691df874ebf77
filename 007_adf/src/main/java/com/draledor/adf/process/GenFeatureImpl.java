/*
 * Turns an .xlsx workbook into a feature file. ExcelUtil parses each sheet into scenarios, and
 * these are wrapped with project, jar, XML, description and flag settings in a FeatureEntity. The
 * template template/feature.vm is then rendered with it through the Velocity context inherited
 * from GenBase, and the text is written under the feature.path property. The short overload fills
 * in defaults and delegates to the full one.
 */
package com.draledor.adf.process;

import com.draledor.adf.entity.Constant;
import com.draledor.adf.entity.FeatureEntity;
import com.draledor.adf.entity.ScenarioEntity;
import com.draledor.adf.util.ExcelUtil;
import com.draledor.adf.util.FileUtil;
import com.draledor.adf.util.VelocityUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Generate test feature implements
 *
 */
public class GenFeatureImpl extends GenBase implements GenFeature {

	/**
	 * {@inheritDoc}
	 * @see GenFeature#genFeatureByExcel(String, String, String)
	 */
	@Override
	public void genFeatureByExcel(String file, String xml, String ticket) {
		// An empty jar makes the full method fall back to the feature.jar property, and an empty
		// feature prefix writes the file straight under the base path.
		genFeatureByExcel(file, xml, StringUtils.EMPTY, ticket, StringUtils.EMPTY, false, false);
	}

	/**
	 * {@inheritDoc}
	 * @see GenFeature#genFeatureByExcel(String, String, String, String, String, boolean, boolean)
	 */
	@Override
	public void genFeatureByExcel(String file, String xml, String jar, String ticket, String feature, boolean compareFlg,
			boolean countFlg) {
		List<ScenarioEntity> ret = ExcelUtil.getData(file);
		
		FeatureEntity featureEntity = new FeatureEntity();
		String proName = propertiesUtil.getProperty(Constant.FEATURE_PROJECT);
		if(StringUtils.isEmpty(jar)) {
			jar = propertiesUtil.getProperty(Constant.FEATURE_JAR);
		}
		featureEntity.setScenList(ret);
		featureEntity.setProject(proName);
		
		// The base name is the part after the last '/' with .xlsx removed, e.g. "data/orders.xlsx"
		// gives "orders"; it names the default XML, the description and the output file.
		String name = file;
		
		if(file.contains("/")) {
			String[] arr = file.split("/");
			name = arr[arr.length - 1];
		}
		name = name.replace(".xlsx", StringUtils.EMPTY);
		
		if(StringUtils.isEmpty(xml)) {
			xml = StringUtils.join(new String[]{name, ".xml"});
		}
		
		featureEntity.setXml(xml);
		featureEntity.setFile(jar);
		featureEntity.setTicket(ticket);
		featureEntity.setDescription(name);
		featureEntity.setCompareCountFlg(compareFlg);
		featureEntity.setCountFlg(countFlg);
		
		// The context is static and shared through GenBase, so each call replaces the previous
		// featureEntity before rendering.
		context.put("featureEntity", featureEntity);

		StringBuffer buffer = VelocityUtil.generateCEInstance(context, "template/feature.vm");
		
		String basepath = propertiesUtil.getProperty(Constant.FEATURE_PATH);
		String path = StringUtils.EMPTY;
		
		// The prefix is joined to the base path exactly as given, e.g. base "out" and feature
		// "/sub" give "out/sub/orders.feature".
		if(StringUtils.isNotEmpty(feature)) {
			path = StringUtils.join(new String[]{basepath, feature, "/", name, ".feature"});
		} else {
			path = StringUtils.join(new String[]{basepath, "/", name, ".feature"});
		}
		
		FileUtil.writeFile(buffer.toString(), path);
	}

	/**
	 * {@inheritDoc}
	 * @see GenFeature#genFeatureByVirtual()
	 */
	@Override
	public void genFeatureByVirtual() {
	}
}
