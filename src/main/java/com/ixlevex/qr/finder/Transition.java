package com.ixlevex.qr.finder;

import com.ixlevex.qr.Point2;

/**
 * Immutable record of one sampled segment between two corner points and how many colour changes
 * lie along it.
 */
final class Transition {

  private final Point2 start;
  private final Point2 end;
  private final int count;

  Transition(final Point2 start, final Point2 end, final int count) {
    this.start = start;
    this.end = end;
    this.count = count;
  }

  public final Point2 getStart() {
    return start;
  }

  public final Point2 getEnd() {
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
