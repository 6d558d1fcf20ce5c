/*
 * An empty public class with no fields or methods.
 */
package com.apptimize;

public class Host {
}
