/*
 * Touch logs each event as one line whose fields after the first are the action, the touch point,
 * the target point, the character and the miss.
 */
package com.htc.clicker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest {
	@Test
	public void writesOneLinePerEventWithTheOffsetAndTheMiss() {
		final Touch touch = new Touch('a', 100, 50);
		touch.touched(0, 105, 47);
		touch.touched(1, 104, 48);
		// The y offset of 20 is added to both y values (47 to 67, 50 to 70), while the misses use
		// the raw values: 105 − 100 = 5 and 47 − 50 = -3.
		final String[] lines = touch.toString(0, 20).split("\n");
		assertEquals(2, lines.length);
		// The first field is cut off before comparing.
		assertEquals(",0,105.0,67.0,100.0,70.0,a,5.0,-3.0", lines[0].substring(lines[0].indexOf(',')));
		assertEquals(",1,104.0,68.0,100.0,70.0,a,4.0,-2.0", lines[1].substring(lines[1].indexOf(',')));
	}
}
