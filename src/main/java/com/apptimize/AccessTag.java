/*
 * Empty type; other constructors take it as an extra parameter and ignore it.
 */
package com.apptimize;

class AccessTag {}
