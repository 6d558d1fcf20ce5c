/*
 * Reports one config outcome as an error flag with its StateChange, and separately signals
 * completion.
 */
package com.apptimize;

public interface ConfigCallback
{
    void onResult(boolean error, StateChange results);


    void onComplete();
}
