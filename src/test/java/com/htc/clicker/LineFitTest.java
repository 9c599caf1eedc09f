/*
 * Fits five points that lie exactly on y = 2x + 3, once with a LineFit built with 0.9 and once
 * with one built with 1. It then adds two points on y = x. The decayed fit still recovers alpha 3
 * and beta 2 from the exact line. After the new points its slope must end below that of the fit
 * built with 1, that is, closer to 1.
 */
package com.htc.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LineFitTest {
	@Test
	public void fitsTheLineAndWeighsNewerPointsMore() {
		// getAlphaBeta writes alpha (intercept) into index 0 and beta (slope) into index 1.
		final float[] alphaBeta = new float[2];
		final LineFit fit = new LineFit(0.9f);
		final LineFit keep = new LineFit(1f);
		for (int x = 0; x < 5; x++) {
			fit.addPoint(x, 2 * x + 3);
			keep.addPoint(x, 2 * x + 3);
		}
		fit.getAlphaBeta(alphaBeta);
		assertEquals(3, alphaBeta[0], 1e-4);
		assertEquals(2, alphaBeta[1], 1e-4);

		// then two points on y = x: the decayed fit moves further towards their slope
		for (LineFit f : new LineFit[] {fit, keep}) {
			f.addPoint(10, 10);
			f.addPoint(20, 20);
		}
		fit.getAlphaBeta(alphaBeta);
		final float decayed = alphaBeta[1];
		keep.getAlphaBeta(alphaBeta);
		assertTrue(decayed + " < " + alphaBeta[1], decayed < alphaBeta[1]);
	}
}
