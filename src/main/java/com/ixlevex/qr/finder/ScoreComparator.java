/*
 * Orders Transition objects by ascending count, so that AlignmentLocator's sort puts the sides
 * with the fewest transitions first.
 */
package com.ixlevex.qr.finder;

import com.google.zxing.common.Comparator;

final class ScoreComparator implements Comparator {

	@Override
	public final int compare(final Object o1, final Object o2) {
		final Transition a = (Transition) o1;
		final Transition b = (Transition) o2;
		return a.getCount() - b.getCount();
	}

}
