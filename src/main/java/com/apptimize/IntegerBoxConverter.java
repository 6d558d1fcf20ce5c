package com.apptimize;

public class IntegerBoxConverter implements ValueHandler<Integer, IntegerHolder> {

    @Override
    public IntegerHolder wrap(Integer i) {
        return new IntegerHolder(null, i);
    }

    @Override
    public Integer unwrap(IntegerHolder holder) {
        return holder.getValue();
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }

    @Override
    public Class<IntegerHolder> getWrapperType() {
        return IntegerHolder.class;
    }

}
