/*
 * Loads the Macedonian message bundle once, when the class is first used, and serves all
 * getMessage lookups from it. If the XML file cannot be read, the error message is printed and the
 * JVM exits with status 1.
 */
package cis.common.digsig.signer.ui;

import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;

/**
 *
 * Class used to initialize the message resource bundle
 * 
 */
public abstract class Constants {
	
    private static Locale DEFAULT_LOCALE = new Locale("mk");
    
    public static String UNDERSCORE = "_";

    private static XmlResourceBundle bundle;
    public static PropertyResourceBundle smartCardResources;
	
    static {
        try {
            // Resolves to "cis/common/digsig/signer/resources/messages_mk.xml" on the classpath
            // through XmlResourceBundle.getBundle.
            bundle = XmlResourceBundle.getBundle("cis/common/digsig/signer/resources/messages", DEFAULT_LOCALE);

        } catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
	}
    
    public static String getMessage(String key) {
        return bundle.getString(key);
    }
}
