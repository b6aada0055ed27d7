package com.obmevel.ui.meter;

import static org.junit.Assert.*;

import org.junit.Test;

/** The meters of the performance views grow their scale to the values they are given. */
public class JxScrollStackMeterTest
{
	/**
	 * If the scale never grows past the value, the test would hang; the timeout ends it then.
	 */
	@Test(timeout = 10000)
	public void metersRescaleWithTheDefaultMaximumAndWithOneBelowTwo()
	{
		JxScrollStackMeterBar bar = new JxScrollStackMeterBar(1);
		JxScrollStackMeterBar barOfOne = new JxScrollStackMeterBar(1);
		// A maximum of 1, below 2, must still grow by steps.
		barOfOne.setMaxValue(1);
		JxScrollStackMeterHistory history = new JxScrollStackMeterHistory(1, 10);
		JxScrollStackMeterHistory historyOfOne = new JxScrollStackMeterHistory(1, 10);
		historyOfOne.setMaxValue(1);

		// Averaging over one point takes the single value as it is.
		bar.setAveragePointSize(1);
		barOfOne.setAveragePointSize(1);
		history.setAveragePointSize(1);
		historyOfOne.setAveragePointSize(1);
		bar.setValue(new double[] { 3 });
		barOfOne.setValue(new double[] { 3 });
		history.setValue(new double[] { 3 });
		historyOfOne.setValue(new double[] { 3 });

		// 3 is above 0.9 of 1, 2 and 3: the scale grows by steps of 1 to 4
		assertEquals(4, bar.getMaxValue(), 0);
		assertEquals(4, barOfOne.getMaxValue(), 0);
		assertEquals(4, history.getMaxValue(), 0);
		assertEquals(4, historyOfOne.getMaxValue(), 0);
	}
}
