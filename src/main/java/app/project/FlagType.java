package app.project;

/**
 * The KNX flags of a datapoint, each with its symbol in a flag string and the key of its parameter.
 */
public enum FlagType {
	COMMUNICATION("C", "flag.C"),
	READ("R", "flag.R"),
	WRITE("W", "flag.W"),
	TRANSMIT("T", "flag.T"),
	UPDATE("U", "flag.U"),
	INIT("I", "flag.I");

	public final String symbol;
	public final String key;

	private FlagType(String symbol, String key) {
		this.symbol = symbol;
		this.key = key;
	}

	// Every flag, in the order of a flag string.
	public static FlagType[] all() {
		return values();
	}
}
