/*
 * Kinds of record a Projo reports through getType.
 */
package cn.solvodor.indroidsync.data;

public enum ProjoType {
	NON,CONTROL, DATA,LIST,SERVICE,CMD;
	
	ProjoType(){}
}
