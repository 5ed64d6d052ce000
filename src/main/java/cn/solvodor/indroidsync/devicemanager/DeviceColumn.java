/*
 * Both keys are the constants' names, "command" and "data", so renaming a constant changes the key
 * its value is stored under.
 */
package cn.solvodor.indroidsync.devicemanager;

import cn.solvodor.indroidsync.Column;

/**
 * Fields of a DEVICE projo: the command number and its text.
 */
public enum DeviceColumn implements Column {
	command(Integer.class), data(String.class);

	private final Class<?> mClass;

	DeviceColumn(Class<?> clazz) {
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
