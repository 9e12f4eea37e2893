// Stand-in for the maker's platform (com.dranenex.myqdp), which no registry serves: only what this engine calls.
package com.dranenex.myqdp.server.utils.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a settings file from the classpath.
 */
public class PropertiesFile {

	/**
	 * The named file as a map, or null where the classpath has no such file.
	 */
	public static Map<String, String> properties2Map(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try (InputStream in = (loader != null ? loader : PropertiesFile.class.getClassLoader()).getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (String key : properties.stringPropertyNames()) {
				map.put(key, properties.getProperty(key));
			}
			return map;
		} catch (IOException e) {
			throw new IllegalStateException("【" + name + "】读取失败！", e);
		}
	}
}
