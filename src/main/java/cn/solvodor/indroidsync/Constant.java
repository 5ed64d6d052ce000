/*
 * Shared constants: the watch name prefixes matched during Bluetooth scanning, plus names for the
 * checked-package broadcast, its extra and its preferences file.
 */
package cn.solvodor.indroidsync;

public class Constant {
	public static final String WATCH_MODEL = "GoWatch";
	public static final String WATCH_MODEL_LITE = "ZWatch Z1 Lite";
	public static final String CHECKED_PACKAGE_CHANGED_ACTION = "checked_package_changed_action";
	public static final String CHECKED_PACKAGE_KEY = "package";
	public static final String PACKAGE_PREFERENCES_XML_FILE = "checked_packages";
}
