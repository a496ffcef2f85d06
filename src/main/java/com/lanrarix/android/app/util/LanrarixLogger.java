/*
 * Wraps android.util.Log with a fixed tag, the class simple name when built from a class. Error
 * calls always log; debug and info calls log only after enable() sets the flag, which starts
 * false.
 */
package com.lanrarix.android.app.util;

import android.util.Log;

public class LanrarixLogger {
    
    private final String tag;
    boolean enabled = false;

    public LanrarixLogger(final String tag) {
        this.tag = tag;
    }
    
    public LanrarixLogger(Class<?> clazz) {
        this(clazz.getSimpleName());
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public LanrarixLogger enable() {
	    this.enabled  = true;
	    return this;
    }
    
    public void e(final String msg, final Throwable t) {
        Log.e(tag, msg, t);
    }
    
    public void e(final String msg) {
        Log.e(tag, msg);
    }

    public void d(final String msg) {
	    if (this.enabled)
		    Log.d(tag, msg);
    }
    
    public void i(final String msg, final Throwable t) {
	if (this.enabled)
	    Log.i(tag, msg, t);
    }
    
    public void i(final String msg) {
	if (this.enabled)
	    Log.i(tag, msg);
    }

}
