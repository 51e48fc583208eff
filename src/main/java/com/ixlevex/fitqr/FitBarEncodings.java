package com.ixlevex.fitqr;

/**
 * A named text encoding for decoded symbols.
 */
public class FitBarEncodings {
	private final String encoding;

	/**
	 * Instances come only from the factory.
	 */
	private FitBarEncodings(String encoding) {
		this.encoding = encoding;
	}

	// The name only labels the encodings for the app; nothing reads it back.
	public static FitBarEncodings CreateUserEncodings(String encoding, String name) {
		return new FitBarEncodings(encoding);
	}

	/**
	 * The encoding text exactly as passed to the factory; it is not checked here.
	 */
	public String encoding() {
		return encoding;
	}
}
