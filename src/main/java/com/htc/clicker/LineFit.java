package com.htc.clicker;

/**
 * Helper class.  Fits a y = mx + b line to your data.
 */
class LineFit {
	/**
	 * Exponentially weighted sums for least squares; n is the total weight, not a point count.
	 */
	private float n = 0, sx = 0, sy = 0, sxy = 0, sx2 = 0;
	private float decay = 1f;

	/**
	 * @param decay Between 0 and 1.  Sets the rate of exponential decay.
	 * 0 means all old points are forgotten after the first update.
	 * 1 means forget nothing.
	 */
	LineFit(float decay) {
		this.decay = decay;
	}

	/**
	 * Determine the slope and intercept of the fit.
	 */
	void getAlphaBeta(float[] answer) {
		// With fewer than two distinct x values den is zero, and float division yields NaN or
		// Infinity rather than throwing.
		float den = n * sx2 - sx * sx;
		float m = (n * sxy - sx * sy) / den;
		float b = (sy - sx * m) / n;
		answer[0] = b;
		answer[1] = m;
	}

	/**
	 * Decay the old sums, then add another point to the fit.
	 */
	void addPoint(float x, float y) {
		// Each add shrinks older weights by decay. With decay 0.9, two points give n = 1.9.
		n = decay * n + 1;
		sx = decay * sx + x;
		sy = decay * sy + y;
		sxy = decay * sxy + x * y;
		sx2 = decay * sx2 + x * x;
	}
}
