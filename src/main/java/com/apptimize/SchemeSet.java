package com.apptimize;

import java.util.HashSet;

/**
 * The value type names whose values are image URIs.
 */
class SchemeSet extends HashSet<String> {
    SchemeSet() {
        add("image");
    }
}
