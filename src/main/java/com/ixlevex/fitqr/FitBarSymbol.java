package com.ixlevex.fitqr;

/**
 * One decoded symbol: its type flag, its text and its content bytes.
 */
public class FitBarSymbol {
	private final int type;
	private final String text;
	private final byte[] data;
	private final int flags;

	/**
	 * The data array is kept as given; this class never reads flags.
	 */
	public FitBarSymbol(int type, String text, byte[] data, int flags) {
		this.type = type;
		this.text = text;
		this.data = data;
		this.flags = flags;
	}

	public int type() {
		return type;
	}

	public String text() {
		return text;
	}

	public byte[] data() {
		return data;
	}

	public int flags() {
		return flags;
	}
}
