package cool.taomu.box.ioc.util;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Opens a configuration resource by path.
 */
public class TaomuResource {
	private TaomuResource() {
	}

	/**
	 * The classpath resource of that path through the context class loader, else the file at that
	 * path.
	 */
	public static InputStream read(String path) {
		try {
			// The classpath is tried first, so a resource there wins over a file at the same
			// relative path.
			InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			if (input == null) {
				// When neither exists, FileNotFoundException is rethrown unchecked. The caller
				// closes the stream.
				input = new FileInputStream(path);
			}
			return input;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
