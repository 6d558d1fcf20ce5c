package com.apptimize;

// Two-way converter between an encoded (JSON-side) value A and a decoded (typed) value B.
public interface ValueHandler<A, B> {

    B decode(A encoded);

    A encode(B decoded);

    Class<A> getEncodedType();

    Class<B> getDecodedType();
}
