/*
 * Reads a properties file, from the classpath or else the file system through TaomuResource.read.
 * It closes the stream when done and rethrows any failure unchecked.
 */
package cool.taomu.box.ioc.util;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Called from the modules that TaomuGuiceModule generates for Binders.properties.
 */
public class PropertyUtils {
	private PropertyUtils() {
	}

	public static Properties load(String path) {
		try (InputStream input = TaomuResource.read(path)) {
			Properties properties = new Properties();
			properties.load(input);
			return properties;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
