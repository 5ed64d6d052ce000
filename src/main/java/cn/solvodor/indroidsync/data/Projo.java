/*
 * Contract for serializable records whose values are read and written either by string key or by
 * Column constant, and that report a ProjoType.
 */
package cn.solvodor.indroidsync.data;

import cn.solvodor.indroidsync.Column;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

public interface Projo extends Serializable {
	ProjoType getType(); 
	Set<String> keySet();
	Object get(String key);
	EnumSet<? extends Column> getColumn();
	Object  get(Column key);
	void put(Column key, Object value);
	void put(String key, Object value);
	
}
