package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface Transport {

    void start();

    void stop();

    String resolveKey(String userID);

    List<JSONObject> getEntries();

    int getCount();

    JSONObject toJson();

}
