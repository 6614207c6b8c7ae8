/*
 * Tells the shared application base that MultiTimerFree is its main activity class, and returns
 * false from isSupported.
 */
package org.mivinia.multitimer;

import app.ui.MultiTimerApplication;

public class MultiTimerFreeApplication extends MultiTimerApplication
{
    @Override
    public Class getMainActivityClass()
    {
        return MultiTimerFree.class;
    }
    
    @Override
    public boolean isSupported()
    {
        return false;
    }
}
