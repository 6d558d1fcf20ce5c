package com.apptimize;

/**
 * The views the visual editor leaves alone. They get no property of their own, so the registry
 * reports and overrides only the properties they inherit.
 */
public class IgnoredViewBindings {

    public static void register(BindingRegistry registry) {
    }
}
