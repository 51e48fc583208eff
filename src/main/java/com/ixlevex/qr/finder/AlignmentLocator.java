/*
 * Locates the corners of a square barcode in a binary image and samples its module grid. detect
 * takes the four points that WhiteRectangleDetector finds and counts black/white transitions along
 * each side, then uses the two sides with the fewest transitions: their shared corner and their
 * two far ends become three ordered corners. The fourth corner is the detector point that is not
 * on those sides, moved outward by about one module when transition counts favour it. Transitions
 * from the known corners then set the module count, and GridSampler resamples the image into a
 * square grid of that size.
 */
package com.ixlevex.qr.finder;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.Collections;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AlignmentLocator {

  /**
   * Cached counts 0 to 4; incrementCount indexes count + 1, and with only four endpoints inserted
   * no count goes past 4.
   */
  private static final Integer[] SMALL_INTEGERS = {new Integer(0), new Integer(1), new Integer(2), new Integer(3),
      new Integer(4)};

  private final BitMatrix image;
  private final WhiteRectangleDetector detector;

  public AlignmentLocator(BitMatrix image) throws NotFoundException {
    this.detector = new WhiteRectangleDetector(image);
    this.image = image;
  }

  /**
   * Euclidean distance rounded to the nearest int by adding 0.5 and truncating; points 3 and 4
   * apart along the axes give 5.
   */
  private static int distance(ResultPoint a, ResultPoint b) {
    return (int) (0.5f + (float) Math.sqrt((a.getX() - b.getX()) * (a.getX() - b.getX()) + (a.getY() - b.getY()) * (a.getY() - b.getY())));
  }

  /**
   * Counts how often a point appears among transition endpoints; relies on ResultPoint equality and
   * hashing for matching.
   */
  private static void incrementCount(Hashtable table, ResultPoint point) {
    Integer count = (Integer) table.get(point);
    table.put(point, count == null ? SMALL_INTEGERS[1] : SMALL_INTEGERS[count.intValue() + 1]);
  }

  private boolean isInBounds(ResultPoint point) {
    return point.getX() >= 0 && point.getX() < image.width && point.getY() > 0 && point.getY() < image.height;
  }

  /**
   * Walks a Bresenham line from one point to the other, counting colour changes, with the colour
   * at the start pixel as the baseline. Coordinates are truncated to ints. When the line is not
   * steep, x and y are swapped so that the loop variable always runs along the longer axis, and
   * image.get swaps them back. The loop stops when it reaches the end coordinate, so the end pixel
   * is not sampled. A path through black, white, black counts 2.
   */
  private Transition countTransitions(ResultPoint from, ResultPoint to) {

    int fromX = (int) from.getX();
    int fromY = (int) from.getY();
    int toX = (int) to.getX();
    int toY = (int) to.getY();
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (!steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dx = Math.abs(toY - fromY);
    int dy = Math.abs(toX - fromX);
    // Starts at minus half the long-axis length, so the first short-axis step comes about midway,
    // as in standard Bresenham.
    int error = -dx >> 1;
    int ystep = fromY < toY ? 1 : -1;
    int xstep = fromX < toX ? 1 : -1;
    int transitions = 0;
    boolean inBlack = image.get(steep ? fromX : fromY, steep ? fromY : fromX);
    for (int x = fromY, y = fromX; x != toY; x += ystep) {

      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dy;
      if (error > 0) {
        // Stops early once the short axis is at its end coordinate and would step past it.
        if (y == toX) {
          break;
        }
        y += xstep;
        error -= dx;
      }
    }

    return new Transition(from, to, transitions);
  }

  public final DetectorResult detect() throws NotFoundException {
    ResultPoint[] vertices = detector.detect();

    ResultPoint topLeft = vertices[0];
    ResultPoint topRight = vertices[1];
    ResultPoint bottomLeft = vertices[2];
    ResultPoint bottomRight = vertices[3];
    Vector transitions = new Vector(4);

    transitions.addElement(countTransitions(topLeft, topRight));
    transitions.addElement(countTransitions(topLeft, bottomLeft));
    transitions.addElement(countTransitions(topRight, bottomRight));
    transitions.addElement(countTransitions(bottomLeft, bottomRight));
    // Sorted by ascending count using ScoreComparator, so elements 0 and 1 are the sides with the
    // fewest transitions.
    Collections.insertionSort(transitions, new ScoreComparator());

    Transition a = (Transition) transitions.elementAt(0);
    Transition b = (Transition) transitions.elementAt(1);
    // Two sides that share a corner give counts 2, 1, 1; two opposite sides share no point, so
    // every count is 1 and the check below throws.
    Hashtable pointCounts = new Hashtable();
    incrementCount(pointCounts, a.getStart());
    incrementCount(pointCounts, a.getEnd());
    incrementCount(pointCounts, b.getStart());
    incrementCount(pointCounts, b.getEnd());

    ResultPoint bottomRightFromTransition = null;
    ResultPoint corner1 = null;
    ResultPoint corner2 = null;

    // The corner shared by the two sides with fewest transitions is counted twice
    Enumeration points = pointCounts.keys();
    while (points.hasMoreElements()) {
      ResultPoint point = (ResultPoint) points.nextElement();
      int value = ((Integer) pointCounts.get(point)).intValue();
      if (value == 2) {
        bottomRightFromTransition = point;
      } else if (corner1 == null) {
        corner1 = point;
      } else {
        corner2 = point;
      }
    }

    if (corner1 == null || bottomRightFromTransition == null || corner2 == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint[] corners = {corner1, bottomRightFromTransition, corner2};

    // orderBestPatterns reorders the array in place, so the indexes below follow its ordering.
    ResultPoint.orderBestPatterns(corners);
    ResultPoint topLeftFromCorners = corners[0];
    ResultPoint topRightFromCorners = corners[1];
    ResultPoint bottomLeftFromCorners = corners[2];
    // Replaces topLeft with the detector corner that is not among the four endpoints; topLeft
    // keeps its value only when it was not an endpoint. For example, if the chosen sides are
    // topLeft–bottomLeft and bottomLeft–bottomRight, topRight is absent from the table and becomes
    // the fourth corner.
    if (pointCounts.containsKey(topLeft)) {
    	if(!pointCounts.containsKey(topRight)) {
    		topLeft = topRight;
    	} else if (!pointCounts.containsKey(bottomLeft)) {
    		topLeft = bottomLeft;
    	} else {
    		topLeft = bottomRight;    		
    	}
    }

    Transition alignmentTransitionXCoord = countTransitions(bottomLeftFromCorners, topLeft);
    Transition alignmentTransitionYCoord = countTransitions(topLeftFromCorners, topLeft);

    // Takes the smaller count and rounds it up to even; counts of 9 and 11 give 10 modules and a
    // dimension of 12.
    int rawModules = Math.min(alignmentTransitionXCoord.getCount(), alignmentTransitionYCoord.getCount());
    int modules = (rawModules & 0x1) == 1 ? rawModules + 1 : rawModules;

    int dimension = modules + 2;

    // Approximate pixel size of one module: the distance between two known corners divided by
    // dimension.
    float corr = (float) distance(topRightFromCorners, topLeftFromCorners) / (float) dimension;

    int len = distance(bottomLeftFromCorners, topLeft);
    float dirX = (topLeft.getX() - bottomLeftFromCorners.getX()) / (float) len;
    float dirY = (topLeft.getY() - bottomLeftFromCorners.getY()) / (float) len;
    // First candidate, moved about one module beyond topLeft along the direction from
    // bottomLeftFromCorners through it.
    ResultPoint begin = new ResultPoint(topLeft.getX() + corr * dirX, topLeft.getY() + corr * dirY);

    corr = (float) distance(topRightFromCorners, topLeftFromCorners) / (float) dimension;

    len = distance(topLeftFromCorners, topLeft);
    dirX = (topLeft.getX() - topLeftFromCorners.getX()) / (float) len;
    dirY = (topLeft.getY() - topLeftFromCorners.getY()) / (float) len;
    // Second candidate, moved the same distance along the direction from topLeftFromCorners
    // through topLeft.
    ResultPoint end = new ResultPoint(topLeft.getX() + corr * dirX, topLeft.getY() + corr * dirY);

    // A candidate is used if it is the only one inside the image, and the unshifted corner stays
    // if neither is inside. If both are inside, the one whose transition counts from the two
    // neighbouring corners differ less is kept, and a tie keeps begin.
    if (!isInBounds(begin)) {
      if (isInBounds(end)) {
        begin = end;
      } else {
        begin = null;
      }
    } else if (isInBounds(end)) {
      int startDiff = Math.abs(countTransitions(bottomLeftFromCorners, begin).getCount()
          - countTransitions(topLeftFromCorners, begin).getCount());
      int endDiff = Math.abs(countTransitions(bottomLeftFromCorners, end).getCount()
          - countTransitions(topLeftFromCorners, end).getCount());
      if (startDiff > endDiff) {
        begin = end;
      }
    }

    if (begin != null) {
      topLeft = begin;
    }

    // Recomputed from the adjusted corner as the larger count plus one, rounded up to even; counts
    // of 10 and 11 give 12.
    modules = Math.max(countTransitions(bottomLeftFromCorners, topLeft).getCount(),
        countTransitions(topLeftFromCorners, topLeft).getCount()) + 1;

    if ((modules & 0x1) == 1) {
      modules++;
    }

    ResultPoint[] gridCorners = {bottomLeftFromCorners, topRightFromCorners, topLeftFromCorners, topLeft};
    // Maps module centres 0.5 to modules − 0.5 onto the corners: bottomLeftFromCorners to grid
    // (0,0), topLeft to (max,0), topLeftFromCorners to (max,max) and topRightFromCorners to
    // (0,max). GridSampler throws NotFoundException if sampling leaves the image.
    return new DetectorResult(GridSampler.getInstance().sampleGrid(image, modules, modules, 0.5f, 0.5f, modules - 0.5f, 0.5f,
        modules - 0.5f, modules - 0.5f, 0.5f, modules - 0.5f, bottomLeftFromCorners.getX(), bottomLeftFromCorners.getY(),
        topLeft.getX(), topLeft.getY(), topLeftFromCorners.getX(), topLeftFromCorners.getY(), topRightFromCorners.getX(),
        topRightFromCorners.getY()), gridCorners);
  }
  
}
