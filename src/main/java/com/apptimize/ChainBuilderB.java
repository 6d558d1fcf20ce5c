package com.apptimize;

public class ChainBuilderB extends AbstractChainBuilder<ChainBuilderB> {
    @Override
    public ChainBuilderB self() {
        return this;
    }
}
