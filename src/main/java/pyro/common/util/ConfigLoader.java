/*
 * Reads the settings file config.properties from the working directory once, on first use, and
 * hands out its values by key. PyroLogger.init takes every logging setting from here.
 */
package pyro.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigLoader {

	private static Properties properties = null;

	/**
	 * Returns the value for the key, or null when the key or the file is missing.
	 */
	public static synchronized String getProperty(String key) {
		if (properties == null) {
			properties = new Properties();
			try (FileInputStream in = new FileInputStream("./config.properties")) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties.getProperty(key);
	}
}
