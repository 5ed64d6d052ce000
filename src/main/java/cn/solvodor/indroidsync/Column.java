/*
 * A serializable column described by its value type and its key.
 */
package cn.solvodor.indroidsync;

import java.io.Serializable;

public interface Column extends Serializable{
	Class type();
	String key();
}
