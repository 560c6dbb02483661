/*
 * Runs doWork repeatedly on its own thread, first after a 5000 ms pending delay and then every
 * intervalMs. Errors from doWork go to ErrorLogger and the loop continues. Sleeps are cut into
 * slices of at most a minute, with onTick called before each slice. Each control call sets
 * wakeRequested and notifies the monitor to end the current sleep. Intervals of an hour or more
 * instead wait until the TimeSlotTracker reports a new slot.
 */
package com.dormerex.nga.misc;

import com.dormerex.nga.ErrorLogger;
import com.dormerex.nga.TimeSlotTracker;

public abstract class PeriodicWorker extends Thread {
    private static final int MS_IN_MINUTE = 60000 ;

    private boolean stopped = false ;
    private boolean wakeRequested = false ;
    private final
    	Object monitor = new Object() ;
    
    private int intervalMs ;
    private int pendingDelay = 5000 ;
    private TimeSlotTracker schedule  ;
    
    protected PeriodicWorker(String name, int intervalMs, String timerName) {
	super(name) ;
	assert intervalMs > 0 ;
	this.intervalMs = intervalMs ;
	this.schedule = new TimeSlotTracker(timerName, 60) ;
    }
    
    public abstract void doWork() ;
    public abstract void onTick() ;
    
    
    @Override
    public void run() { 
	while ( !stopped )
	{
	    boolean shouldSleep = false ;
	    // Work runs only when no delay is pending, so the first pass through the loop only sleeps
	    // the initial delay.
	    if ( this.pendingDelay == 0 ) {
		this.schedule.syncSlot(this.currentMinute()) ;
		try {
		    this.doWork() ;	    
		}
		catch (Throwable t) {
		    ErrorLogger.instance.error(t) ;
		}
	    }
	    int intervalMs = 0 ;
	    synchronized(this.monitor) {
		// A pending delay is consumed once; after that the regular interval applies.
		if ( this.pendingDelay != 0 ) {
		    intervalMs =  this.pendingDelay ;
		    this.pendingDelay = 0 ;
		}
		else {
		    intervalMs = this.intervalMs ;
		    // intervals of an hour or more wait for the next time slot instead
		    if ( this.intervalMs >= MS_IN_MINUTE * 60 ) {
			intervalMs =  0 ;
			shouldSleep = true ;
			// Example: 7200000 ms gives the slot tracker a period of 120 minutes.
			this.schedule.setPeriod(this.intervalMs / MS_IN_MINUTE) ;
		    }	
		}
		
		if ( stopped ) {
		    break ;
		}
		// Clearing the flag here drops wake requests that arrived while doWork ran, since the
		// settings they changed have just been read above.
		this.wakeRequested = false ;
	    }
	    
	    if ( shouldSleep ) 
		this.waitForSchedule() ;
	    else
		this.sleepFor(intervalMs) ;
        }
    }
    
    protected boolean isLongInterval() {
	return this.intervalMs >= MS_IN_MINUTE * 60 ;
    }
    
    private void sleepFor(int intervalMs)
    {
    	final int wakeIntervalMs = MS_IN_MINUTE ;
    	// Example: 150000 ms sleeps 60000, 60000, then 30000, calling onTick before each; a wake
    	// request ends the whole sleep early.
    	while ( intervalMs > 0 ) {
    	    int sleepInterval = Math.min(wakeIntervalMs, intervalMs) ;
    	    this.onTick() ;
    	    if ( this.sleepInterruptibly(sleepInterval) ) {
    		intervalMs -= sleepInterval ;
    	    }
    	    else
    		break ;
    	}
    }
    
    private boolean sleepInterruptibly(int intervalMs)
    {
        synchronized( this.monitor ) {
	    // The flag is checked both before and after waiting, so a notify sent while not waiting is
	    // not lost. A timeout or interrupted wakeup without the flag counts as a full slice.
	    if ( this.wakeRequested ) {
		this.wakeRequested = false ;
		return false  ;
	    }
	    try {
		    this.monitor.wait(intervalMs);
	    } catch (InterruptedException exc) { }
	    if ( this.wakeRequested ) {
		this.wakeRequested = false ;
		return false  ;
	    }
        }
	return true ;
    }
    
    private int currentMinute() {
	return (int) (System.currentTimeMillis() / MS_IN_MINUTE); 
    }
    
    private void waitForSchedule() {
        	ErrorLogger.instance.debug("doSleepCycle") ;
        	for (;;) {
        	    if (this.schedule.hasSlotChanged(this.currentMinute())) {
        		break ;
        	    }   
        	    this.onTick() ;
        	    if ( !this.sleepInterruptibly(MS_IN_MINUTE) )
        		break ;
        	}
    }
    
    public void runNow() {
	synchronized ( this.monitor ) {
    	    // Clearing pendingDelay makes the next loop pass call doWork straight away.
    	    this.pendingDelay = 0 ;
    	    this.wakeRequested = true ;
    	    this.monitor.notify() ;
	}
    }    

    
    public void setInterval(int intervalMs) {
        synchronized ( this.monitor ) {
            if (intervalMs != this.intervalMs ) {
        	this.intervalMs = intervalMs ;
        	this.wakeRequested = true ;
        	this.monitor.notify() ;
            }
        }
    }
    
    public void setPendingDelay(int delay) {
        synchronized ( this.monitor ) {
	    this.pendingDelay = delay ;
	    this.wakeRequested = true ;
	    this.monitor.notify() ;
        }
    }
    
    public void shutdown() {
        synchronized ( this.monitor ) {
	    stopped = true ;
    	    this.wakeRequested = true ;
    	    this.monitor.notify() ;
        }
    }

}
