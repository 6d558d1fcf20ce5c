package com.apptimize;

// Flow counter; changed only while ApptimizeLog.flowFlag is set.
public class FlowState {
    public static int counter;
}
