/*
 * Keeps values in a HashMap keyed by string. put and get with a Column go through key(), so they
 * reach the same entry as the string of that name. The column set and type are fixed at
 * construction; the column set is null for the default DATA projo and for CmdProjo.
 */
package cn.solvodor.indroidsync.data;

import cn.solvodor.indroidsync.Column;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * A projo that keeps its values by key; a Column is stored under its key().
 */
public class DefaultProjo implements Projo {
	private static final long serialVersionUID = 1L;

	private final ProjoType mType;
	private final EnumSet<? extends Column> mColumns;
	private final HashMap<String, Object> mValues = new HashMap<String, Object>();

	public DefaultProjo() {
		this(null, ProjoType.DATA);
	}

	public DefaultProjo(EnumSet<? extends Column> columns, ProjoType type) {
		mColumns = columns;
		mType = type;
	}

	@Override
	public ProjoType getType() {
		return mType;
	}

	@Override
	public Set<String> keySet() {
		return mValues.keySet();
	}

	@Override
	public Object get(String key) {
		return mValues.get(key);
	}

	@Override
	public EnumSet<? extends Column> getColumn() {
		return mColumns;
	}

	@Override
	public Object get(Column key) {
		return mValues.get(key.key());
	}

	@Override
	public void put(Column key, Object value) {
		// Neither the column set nor the column's type() is checked, so any key and value are
		// accepted.
		mValues.put(key.key(), value);
	}

	@Override
	public void put(String key, Object value) {
		mValues.put(key, value);
	}
}
