package com.apptimize;

public class ChainBuilderB extends PublicChainBuilder<ChainBuilderB> {
    @Override
    public ChainBuilderB self() {
        return this;
    }
}
