/*
 * A CONTROL projo whose only declared column is feature, a String stored under the key "feature";
 * it holds no value until one is put.
 */
package cn.solvodor.indroidsync.data;

import cn.solvodor.indroidsync.Column;

import java.util.EnumSet;

/**
 * Names the feature that the data of a ProjoList belong to.
 */
public class ControlProjo extends DefaultProjo {
	private static final long serialVersionUID = 1L;

	public enum ControlColumn implements Column {
		feature(String.class);

		private final Class<?> mClass;

		ControlColumn(Class<?> clazz) {
			mClass = clazz;
		}

		@Override
		public Class<?> type() {
			return mClass;
		}

		@Override
		public String key() {
			// The key is the constant's name, so renaming feature changes the key.
			return name();
		}
	}

	public ControlProjo() {
		super(EnumSet.allOf(ControlColumn.class), ProjoType.CONTROL);
	}
}
