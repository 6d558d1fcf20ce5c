package com.apptimize;

/** Runtime switch of the hook engine; nothing sets it. */
class RuntimeFlags {
    static boolean hooksDisabled;
}
