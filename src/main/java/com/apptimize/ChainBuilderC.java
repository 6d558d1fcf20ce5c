package com.apptimize;

class ChainBuilderC extends PagingBuilder<ChainBuilderC> {
    @Override
    protected ChainBuilderC self() {
        return this;
    }

    ChainBuilderC() {

    }
}
