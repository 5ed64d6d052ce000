/*
 * A DefaultProjo of type CMD with no column set, holding one boxed Byte under COMMAND.
 */
package cn.solvodor.indroidsync.data;

/**
 * A command to the watch; its command byte is kept under COMMAND.
 */
public class CmdProjo extends DefaultProjo {
	private static final long serialVersionUID = 1L;
	public static final String COMMAND = "Command";

	public CmdProjo(byte command) {
		super(null, ProjoType.CMD);
		put(COMMAND, command);
	}

	public byte getCommand() {
		// Unboxes the stored Byte; a value of another type put under COMMAND throws
		// ClassCastException.
		return (Byte) get(COMMAND);
	}
}
