package com.ixlevex.fitqr;

/**
 * The app's decoding hook, handed to the engine by setParams; the engine calls no member of it.
 */
public interface IFitBarDecoding {
}
