/*
 * Calls a listener on alternating even and odd ticks through a Handler. startRepeat fires an even
 * tick at once, then two runnables post each other with a fixed delay and count ticks until the
 * total is reached. All ticks run on the thread that created the timer.
 */
package com.evletor.util;

import android.os.Handler;

import com.evletor.js.JsRunnable;

/** timer that alternates between even and odd ticks */
public class RepeatTimer {

  public interface TickListener { 
    /** even ticks */
    public void onEven(); 
    /** odd ticks */
    public void onOdd();
  }
  
  /**
   * Bound to the Looper of the thread that constructs the timer, so construction needs a thread
   * that has one.
   */
  private final Handler handler = new Handler();
  private final long interval;
  /**
   * Number of delayed ticks fired in the current run; the immediate first even tick is not
   * counted.
   */
  private int count;
  private int total;
  private final TickListener listener;
  private boolean running;
  
  private final JsRunnable evenTick = new JsRunnable() {
    @Override
    protected void execute() {
      listener.onEven();
      // With startRepeat(3) the listener sees even, odd, even, odd: three counted ticks after the
      // uncounted first one.
      count += 1;
      if ( count < total ) {
        handler.postDelayed(oddTick, interval);
      }
    }
  }; 
  
  private final JsRunnable oddTick = new JsRunnable() {
    @Override
    protected void execute() {
      listener.onOdd();
      count += 1;
      if ( count < total ) {
        handler.postDelayed(evenTick, interval);
      }
    }
  }; 
  
  public RepeatTimer(long tickInterval, TickListener tickListener) {
    interval = tickInterval;
    listener = tickListener;
    running = true;
  }
  
  /** repeat tick indefinitely */
  public void start() {
    // The chain ends only after Integer.MAX_VALUE counted ticks.
    startRepeat(Integer.MAX_VALUE);
  }
  
  /** start repeater */
  public void startRepeat( int repeat ) {
    
    // Count and total are reset and pending ticks from an earlier run are removed before the first
    // tick, so two chains never interleave.
    if ( running ) {
      total = repeat;
      count = 0;
      stop();
      listener.onEven();
      handler.postDelayed(oddTick, interval);
    }
    
  }
  
  public void stop() {
    if ( running ) {
      // Removes both runnables, because the pending one could be either depending on the tick
      // parity.
      handler.removeCallbacks(oddTick);
      handler.removeCallbacks(evenTick);
    }
  }
  
}
