package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Supplies the user's category key sets (category name to keys) for targeting.
 */
public interface UserAttributeProvider {
    Map<String, Set<String>> attributes();
}
