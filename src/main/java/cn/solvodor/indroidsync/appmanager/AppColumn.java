/*
 * Lists app attributes, each paired with the Java type of its value, and uses the constant's own
 * name as its key.
 */
package cn.solvodor.indroidsync.appmanager;

import cn.solvodor.indroidsync.Column;

public enum AppColumn implements Column {
	Label(String.class), Icon(byte[].class), PackageName(String.class), VersionCode(
			Integer.class), VersionName(String.class), IsSystem(Boolean.class);

	private final Class<?> mClass;

	AppColumn(Class<?> clazz) {
		mClass = clazz;
	}

	@Override
	public Class<?> type() {
		return mClass;
	}

	@Override
	public String key() {
		return name();
	}

}
