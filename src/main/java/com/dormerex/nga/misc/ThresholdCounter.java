/*
 * Reports whether threshold milliseconds have passed since the last reset. A stopwatch that is not
 * running counts as 0 elapsed, which only meets a threshold of 0.
 */
package com.dormerex.nga.misc;

import com.dormerex.util.Stopwatch;

public class ThresholdCounter {
	private Stopwatch counter = new Stopwatch() ;
	private int threshold = 0 ;
	
	public void reset(int threshold)
	{
		this.threshold = threshold ;
		this.counter.reset() ;
	}
	
	public boolean isThresholdReached() {
		long elapsed = counter.isRunning() ? this.counter.elapsedMillis() : 0 ;
		return elapsed >= threshold ;
		
	}

}
