import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This <code>PropertyResourceBundle</code> class emulates the same
 * functionality as <code>java.util.PropertyResourceBundle</code>.
 */
public class PropertyResourceBundle {
	/**
	 * Hashtable containing the property entries.
	 */
	private Hashtable props = new Hashtable();
	private String locale = "";
	private boolean capitalizeMenus = false;
	private static Hashtable bundles = new Hashtable();

	private PropertyResourceBundle(String bundleName,
			String locale, boolean capitalizeMenus) {
		this.locale = locale;
		this.capitalizeMenus = capitalizeMenus;
		// try to find the locale specific properties first
		BufferedReader reader = null;
		try {
			String resourceName = new StringBuffer().append("/").append(bundleName)
					.append("_").append(locale).append(".properties")
					.toString();
			// If the stream is null, the reader constructor throws and the reader stays null, so
			// the next, wider lookup is tried.
			reader = new BufferedReader(new InputStreamReader(this.getClass()
					.getResourceAsStream(resourceName)));
		} catch (Throwable t) {
		}
		// try to find the language specific properties
		if (reader == null) {
			try {
				// An empty or one-character locale makes substring throw here, which skips the
				// language lookup.
				String language = locale.substring(0, 2);
				String resourceName = new StringBuffer().append("/").append(bundleName)
						.append("_").append(language).append(".properties")
						.toString();
				reader = new BufferedReader(new InputStreamReader(this
						.getClass().getResourceAsStream(resourceName)));
			} catch (Throwable t) {
			}
		}
		// try to find the default properties
		if (reader == null) {
			String resourceName = new StringBuffer().append("/").append(bundleName)
					.append(".properties").toString();
			// This last fallback is not guarded, so a missing default file throws out of the
			// constructor.
			reader = new BufferedReader(new InputStreamReader(this.getClass()
					.getResourceAsStream(resourceName)));
		}
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				// Only the first '=' splits the line, so values may contain '='; lines without '='
				// are dropped and keys and values keep their spaces.
				int iEqualsSignPos = line.indexOf('=');
				if (iEqualsSignPos > -1) {
					String key = line.substring(0, iEqualsSignPos);
					String value = line.substring(iEqualsSignPos + 1, line
							.length());
					this.props.put(key, value);
				}
			}
		} catch (Throwable t) {
			// if we can't store properties, we'll never know
		}
		try {
			reader.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Return the value from a specific key entry.
	 * 
	 * @param key
	 *            the resource key pointing to the property value of interest
	 * @return the value of the requested property if possible
	 */
	public String getString(String key) {
		String s = (String) this.props.get(key);
		// Menu values are upper-cased on every read rather than stored that way.
		if (capitalizeMenus && s != null && key != null
				&& key.startsWith("menu.")) {
			s = s.toUpperCase();
		}
		return s;
	}

	/**
	 * Return the a bundle for the specified base name using locale settings.
	 * 
	 * @param baseName
	 *            the resource bundle base name
	 * @param capitalizeMenus
	 *            whether or not to capitalize menu items
	 * @return a configured PropertyResourceBundle object
	 */
	public static PropertyResourceBundle getBundle(String baseName,
			boolean capitalizeMenus) {
		if (baseName != null) {
			String locale = System.getProperty("microedition.locale");
			// Locale "en-US" becomes "en_US", matching the resource file suffix.
			locale = locale == null ? "" : locale.replace('-', '_');
			String bundleKey = PropertyResourceBundle.getBundleKey(baseName, locale);
			PropertyResourceBundle prb = (PropertyResourceBundle) PropertyResourceBundle.bundles
					.get(bundleKey);
			if (prb == null) {
				// The bundle is cached under the full locale key with the capitalizeMenus of the
				// first call; later calls with another flag get the cached bundle unchanged.
				PropertyResourceBundle.bundles.put(PropertyResourceBundle.getBundleKey(baseName, locale),
						new PropertyResourceBundle(baseName, locale,
								capitalizeMenus));
				prb = (PropertyResourceBundle) PropertyResourceBundle.bundles.get(bundleKey);
				// These fallbacks only run when the put above stored nothing.
				if (prb == null && bundleKey.lastIndexOf('_') > -1){
					prb = (PropertyResourceBundle) PropertyResourceBundle.bundles
						.get(bundleKey.substring(0, bundleKey.lastIndexOf('_')));
				}
				if (prb == null){
					prb = (PropertyResourceBundle) PropertyResourceBundle.bundles.get(baseName);
				}
			}
			return prb;
		} else {
			return null;
		}
	}
	
	protected static String getBundleKey(String baseName, String locale){
		if (locale != null && locale.length() > 0){
			return new StringBuffer().append(baseName).append("_")
			.append(locale).toString();
		}
		return baseName;
	}
}
