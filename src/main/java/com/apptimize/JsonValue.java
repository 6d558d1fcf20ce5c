package com.apptimize;

// The typed stand-in for JSON null.
public class JsonValue {

    public JsonValue() {
    }
}
