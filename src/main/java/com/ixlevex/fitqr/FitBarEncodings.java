package com.ixlevex.fitqr;

/**
 * A named text encoding for decoded symbols.
 */
public class FitBarEncodings {
	private final String encoding;
	private final String name;

	private FitBarEncodings(String encoding, String name) {
		this.encoding = encoding;
		this.name = name;
	}

	public static FitBarEncodings CreateUserEncodings(String encoding, String name) {
		return new FitBarEncodings(encoding, name);
	}

	public String encoding() {
		return encoding;
	}

	public String name() {
		return name;
	}
}
