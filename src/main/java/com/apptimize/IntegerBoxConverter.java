/*
 * Converts between Integer and IntegerHolder: decode wraps the value in a holder whose first
 * argument is null, encode reads getValue, and the type getters report both classes.
 */
package com.apptimize;

public class IntegerBoxConverter implements ValueHandler<Integer, IntegerHolder> {

    @Override
    public IntegerHolder decode(Integer i) {
        return new IntegerHolder(null, i);
    }

    @Override
    public Integer encode(IntegerHolder holder) {
        return holder.getValue();
    }

    @Override
    public Class<Integer> getEncodedType() {
        return Integer.class;
    }

    @Override
    public Class<IntegerHolder> getDecodedType() {
        return IntegerHolder.class;
    }

}
