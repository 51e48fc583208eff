package com.ixlevex.fitqr;

/**
 * The symbols decoded from one frame, with the decoding time in milliseconds, the engine that
 * found them (0 ZXing, 1 the SDK's reader, 2 either, 3 the native decoder) and the frame count.
 */
public class FitBarResult {
	private final int status;
	private final FitBarSymbol[] symbols;
	private final int cost;
	private final int engine;
	private final int frames;

	/**
	 * All values are kept as given. The symbols array is not copied, so changes to it show through
	 * symbols().
	 */
	public FitBarResult(int status, FitBarSymbol[] symbols, int cost, int engine, int frames) {
		this.status = status;
		this.symbols = symbols;
		this.cost = cost;
		this.engine = engine;
		this.frames = frames;
	}

	public int status() {
		return status;
	}

	public FitBarSymbol[] symbols() {
		return symbols;
	}

	public int cost() {
		return cost;
	}

	public int engine() {
		return engine;
	}

	public int frames() {
		return frames;
	}
}
