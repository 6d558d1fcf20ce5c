package com.apptimize;

// A child of the root group that has a name.
public interface NamedItem {

    String getName();
}
