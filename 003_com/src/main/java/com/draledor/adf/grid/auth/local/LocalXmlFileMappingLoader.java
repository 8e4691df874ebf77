/*
 * Loads a classpath XML file into a map from group name to an unmodifiable set of role names, then
 * answers lookups from that map for the rest of the JVM's life. Loading is lazy and happens on the
 * first lookup. If the file is absent or cannot be parsed, that lookup fails with ADFException.
 */
package com.draledor.adf.grid.auth.local;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The local mapping of user (AD) groups to grid roles, read once from local-role-mapping.xml on
 * the classpath:
 *
 * <pre>
 * &lt;mappings&gt;
 *   &lt;group name="adf-admins"&gt;&lt;role&gt;_SU_ADMIN_&lt;/role&gt;&lt;/group&gt;
 * &lt;/mappings&gt;
 * </pre>
 */
public class LocalXmlFileMappingLoader {

	public static final String MAPPING_FILE = "local-role-mapping.xml";

	private static volatile Map<String, Set<String>> mappings;

	/**
	 * The roles the group maps to; null when the file does not name the group.
	 */
	public static Set<String> getLocalRolesByUserGroup(String userGroup) {
		// A failed load leaves the map null, so the next call tries again. The check is not
		// synchronized, so simultaneous first calls may each read the file.
		if (mappings == null) {
			mappings = load();
		}
		return mappings.get(userGroup);
	}

	private static Map<String, Set<String>> load() {
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		try (InputStream in = LocalXmlFileMappingLoader.class.getClassLoader().getResourceAsStream(MAPPING_FILE)) {
			if (in == null) {
				throw new ADFException("Role mapping file " + MAPPING_FILE + " not found on the classpath");
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			// getElementsByTagName matches at any depth, so group elements nested anywhere under
			// the root count.
			NodeList groups = doc.getDocumentElement().getElementsByTagName("group");
			for (int i = 0; i < groups.getLength(); i++) {
				Element group = (Element) groups.item(i);
				Set<String> roles = new HashSet<String>();
				NodeList roleNodes = group.getElementsByTagName("role");
				for (int j = 0; j < roleNodes.getLength(); j++) {
					roles.add(roleNodes.item(j).getTextContent().trim());
				}
				// A repeated group name replaces the earlier entry. A group without a name
				// attribute is stored under the empty string.
				result.put(group.getAttribute("name"), Collections.unmodifiableSet(roles));
			}
		} catch (ADFException e) {
			// Rethrown as is, so the not-found message is not wrapped again by the catch below.
			throw e;
		} catch (Exception e) {
			throw new ADFException("Failed to read role mapping file " + MAPPING_FILE, e);
		}
		LogUtil.getCoreLog().info("Local group to role mapping loaded from {}: {}", MAPPING_FILE, result);
		return result;
	}
}
