/*
 * Runs doTimedWork on its own thread after sleeping timeout milliseconds.
 */
package com.syrorex.isecurity2_0.util;

public abstract class TimedWork extends Thread{
    private int timeout = 3000;
    public TimedWork(int timeoutMS) {
        timeout=timeoutMS;
    }
    public abstract void doTimedWork();
    @Override
    public void run(){
        // An interrupt only cuts the wait short; the work still runs.
        try{Thread.sleep(timeout);}
        catch(InterruptedException e){}
        doTimedWork();
    }
}
