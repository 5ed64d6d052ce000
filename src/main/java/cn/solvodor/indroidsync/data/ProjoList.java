/*
 * A LIST projo declaring the control and datas columns; the caller puts the values, and getDatas
 * returns the stored list.
 */
package cn.solvodor.indroidsync.data;

import cn.solvodor.indroidsync.Column;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A control projo naming the feature, and the data projos that belong to it.
 */
public class ProjoList extends DefaultProjo {
	private static final long serialVersionUID = 1L;

	public enum ProjoListColumn implements Column {
		control(ControlProjo.class), datas(ArrayList.class);

		private final Class<?> mClass;

		ProjoListColumn(Class<?> clazz) {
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

	public ProjoList() {
		super(EnumSet.allOf(ProjoListColumn.class), ProjoType.LIST);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Projo> getDatas() {
		// Returns null until datas is put, and otherwise the stored list itself rather than a
		// copy; a value that is not a list throws ClassCastException.
		return (ArrayList<Projo>) get(ProjoListColumn.datas);
	}
}
