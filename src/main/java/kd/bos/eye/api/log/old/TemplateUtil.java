/*
 * Reads a classpath resource as UTF-8 text.
 */
package kd.bos.eye.api.log.old;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TemplateUtil {

	/**
	 * A path without a leading slash resolves against this class's package. A missing resource or
	 * read error becomes a RuntimeException.
	 */
	public static String loadTemplate(String path) {
		try (InputStream resourceAsStream = TemplateUtil.class.getResourceAsStream(path);
			 InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, "UTF-8");) {
			String template = CharStreams.toString(inputStreamReader);
			return template;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
