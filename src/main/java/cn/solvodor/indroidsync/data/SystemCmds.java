/*
 * Shared constants: byte command codes numbered 1 to 7 without gaps, plus string column keys for
 * an address and a pass value.
 */
package cn.solvodor.indroidsync.data;

public class SystemCmds {
	public static final byte FILE_SEND = 1;
	public static final byte FEATURE_CONFIG = 2;
	public static final byte ADDRESS_SEND = 3;
	public static final byte MODE_SEND = 4;
	public static final byte FILE_CHANNEL_CLOSE = 5;
	public static final byte ADDRESS_REQUEST = 6;
	public static final byte ADDRESS_RESPONSE = 7;
	
	public static final String COL_ADDRESS = "col_address";
	public static final String COL_PASS    = "col_pass";
}
