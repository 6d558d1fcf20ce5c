package com.apptimize;

// Loop-break guard; nothing sets it.
public class BuildFlags {
    public static boolean breakLoops;
}
