/*
 * Immutable record of a segment's two endpoints and the number of black/white changes that
 * AlignmentLocator counted along it, used for sorting sides and matching corners.
 */
package com.ixlevex.qr.finder;

import com.google.zxing.ResultPoint;

final class Transition {

  private final ResultPoint start;
  private final ResultPoint end;
  private final int count;

  Transition(final ResultPoint start, final ResultPoint end, final int count) {
    this.start = start;
    this.end = end;
    this.count = count;
  }

  public final ResultPoint getStart() {
    return start;
  }

  public final ResultPoint getEnd() {
    return end;
  }

  public final int getCount() {
    return count;
  }
  
  @Override
  public final String toString() {
	  return this.start+"/"+this.end+"/"+count;
  }

}
