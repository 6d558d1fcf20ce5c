package com.apptimize;

// Options for Variant.compare(Variant, ComparisonOptions); the defaults only.
public class ComparisonOptions {

    public ComparisonOptions() {
    }
}
