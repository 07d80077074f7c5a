/*
 * Reads an XML properties file into a map and answers key lookups. When a key is absent, it falls
 * back to the key itself, so a missing message shows its key rather than null. getBundle builds
 * the resource name from the base name, an underscore, the locale string and ".xml", so "messages"
 * with locale mk becomes "messages_mk.xml", which is looked up from the classpath root through the
 * class loader.
 */
package cis.common.digsig.signer.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Resource bundle backed by an XML properties file, used to internationalize the swing components.
 *
 */
public class XmlResourceBundle {

	private Map<Object, Object> lookup;
	private static final String XML_EXT =".xml";

	public XmlResourceBundle(InputStream is) throws InvalidPropertiesFormatException, IOException {
		Properties props = new Properties();
		props.loadFromXML(is);
		// Copies the loaded properties into a plain HashMap, which lookups then read without going
		// through Properties.
		this.lookup = new HashMap<>(props);
	}

	public Object getObject(String key) {
		Object o = lookup.get(key);

		if (o == null)
			o = key;

		return o;
	}

	public String getString(String key) {
		// The cast holds for loaded values, since XML properties are read as strings, and the
		// fallback value is the key string itself.
		return (String) getObject(key);
	}

	public static XmlResourceBundle getBundle(String baseName, Locale locale) throws InvalidPropertiesFormatException, IOException {
        String  resourceName  = baseName + Constants.UNDERSCORE  + locale.toString() + XML_EXT;
        InputStream in = XmlResourceBundle.class.getClassLoader().getResourceAsStream(resourceName);
        
        return new XmlResourceBundle(in);
	}

	public static XmlResourceBundle getBundle(String baseName) throws InvalidPropertiesFormatException, IOException {
		// Uses the JVM's default locale, so the file name depends on the machine's locale setting.
		return getBundle(baseName, Locale.getDefault());
	}
}
