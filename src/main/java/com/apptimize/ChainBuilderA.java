package com.apptimize;

class ChainBuilderA extends BaseChainBuilder<ChainBuilderA> {
    @Override
    protected ChainBuilderA self() {
        return this;
    }

    ChainBuilderA() {

    }
}
