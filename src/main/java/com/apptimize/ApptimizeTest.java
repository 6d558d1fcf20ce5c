package com.apptimize;

/**
 * Base of a code-block test: subclasses implement baseline() and add one public, no-argument
 * method per variant, named as the variant's code block. The SDK calls the variant's method
 * by reflection and falls back to baseline(). Variant methods may throw only RuntimeExceptions.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
