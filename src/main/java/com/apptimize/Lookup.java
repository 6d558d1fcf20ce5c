package com.apptimize;

import java.util.Map;

// Environment (device/app) values, computed per key. getValue and getAttributes may throw RuntimeException.
public interface Lookup {

    boolean hasKey(String key);

    Object getValue(String key);

    Map<String, Object> getAttributes();
}
