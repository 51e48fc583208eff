/*
 * Checks AlignmentLocator on a drawn symbol. symbol builds an n x n module pattern with solid left
 * and bottom sides, alternating top and right sides and a random interior. draw paints each module
 * as a SCALE x SCALE square inside a QUIET border. detect must sample the same grid back and
 * return four points, and an empty image must throw NotFoundException.
 */
package com.ixlevex.qr.finder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

import java.util.Random;

import org.junit.Test;

/** The module grid of a 2-D symbol. */
public class AlignmentLocatorTest {
	private static final int SCALE = 4;
	private static final int QUIET = 12;

	/** A symbol of n x n modules: solid left and bottom sides, alternating top and right, any interior. */
	private static boolean[][] symbol(int n) {
		boolean[][] modules = new boolean[n][n];
		// The fixed seed gives the same interior on every run, so a failure can be reproduced.
		Random random = new Random(7);
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				if (x == 0 || y == n - 1) modules[y][x] = true;
				else if (y == 0) modules[y][x] = (x % 2) == 0;
				else if (x == n - 1) modules[y][x] = (y % 2) == 1;
				else modules[y][x] = random.nextBoolean();
			}
		}
		return modules;
	}

	private static BitMatrix draw(boolean[][] modules) {
		int n = modules.length;
		// For n = 14 the image is 14 * 4 + 2 * 12 = 80 pixels square, the same size as the blank
		// image in the second test.
		BitMatrix image = new BitMatrix(n * SCALE + 2 * QUIET);
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				// setRegion takes left, top, width and height, so module (x, y) fills pixels from
				// QUIET + x * SCALE and QUIET + y * SCALE.
				if (modules[y][x]) image.setRegion(QUIET + x * SCALE, QUIET + y * SCALE, SCALE, SCALE);
			}
		}
		return image;
	}

	@Test
	public void gridOfADrawnSymbolMatchesTheDrawing() throws Exception {
		boolean[][] modules = symbol(14);
		DetectorResult result = new AlignmentLocator(draw(modules)).detect();
		BitMatrix grid = result.getBits();
		assertEquals(14, grid.width);
		assertEquals(14, grid.height);
		for (int y = 0; y < 14; y++) {
			for (int x = 0; x < 14; x++) {
				assertEquals("module " + x + "," + y, modules[y][x], grid.get(x, y));
			}
		}
		assertEquals(4, result.getPoints().length);
	}

	@Test(expected = NotFoundException.class)
	public void imageWithoutSymbolIsNotFound() throws Exception {
		new AlignmentLocator(new BitMatrix(80)).detect();
	}
}
