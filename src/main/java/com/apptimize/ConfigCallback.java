package com.apptimize;

public interface ConfigCallback
{
    void onResult(boolean error, ConfigResults results);


    void onComplete();
}
