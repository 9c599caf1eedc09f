/*
 * Records one expected key press, its character and key-centre target, plus timestamped touch
 * events added by touched; toString(xOffset, yOffset) writes one CSV line per event.
 */
package com.htc.clicker;

import java.util.Vector;

class Touch
{
	/**
	 * The four vectors stay index-aligned because touched appends to each of them once.
	 */
	Vector<Long> timestamp = new Vector<Long>(10);
	Vector<Integer> action = new Vector<Integer>(10);
	Vector<Float> tx = new Vector<Float>(10);
	Vector<Float> ty = new Vector<Float>(10);

	char ch;
	float x;
	float y;

	Touch(char c, float x, float y) {
		ch = c;
		this.x = x;
		this.y = y;
	}

	void touched(int a, float x, float y) {
		timestamp.add(System.currentTimeMillis());
		action.add(a);
		tx.add(x);
		ty.add(y);
	}

	@Override
	public String toString() {
		// Reads the first event, so touched must have run at least once.
		return (ch + " " + x + " " + y + " " + String.valueOf(tx.get(0)) + " " + String.valueOf(ty.get(0)));
	}

	public String toString(float xOffset, float yOffset) {
		float xb, yb, txb, tyb, dx, dy;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < timestamp.size(); i++) {
			xb = x + xOffset;
			yb = y + yOffset;
			txb = tx.get(i) + xOffset;
			tyb = ty.get(i) + yOffset;
			// The offsets cancel here: tx 105 against x 100 gives dx 5 for any xOffset.
			dx = txb - xb;
			dy = tyb - yb;

			sb.append(String.valueOf(timestamp.get(i)) + "," 
					+ String.valueOf(action.get(i)) + "," 
					+ txb + "," 
					+ tyb + "," 
					+ xb + "," 
					+ yb + "," 
					+ ch + "," 
					+ dx + "," 
					+ dy
					+ "\n");
		}
		return sb.toString();
	}

}
