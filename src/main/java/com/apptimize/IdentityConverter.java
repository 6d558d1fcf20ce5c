/*
 * Pass-through ValueHandler: encode and decode return their argument as is, and both the decoded
 * and the encoded type report the class given to of.
 */
package com.apptimize;

public class IdentityConverter<T> implements ValueHandler<T, T> {

    private Class<T> type;
    public static int counter;

    private IdentityConverter(Class<T> clazz) {
        this.type = clazz;
    }

    /**
     * Only way to create one, as the constructor is private.
     */
    public static <U> IdentityConverter<U> of(Class<U> clazz) {
        return new IdentityConverter<U>(clazz);
    }

    @Override
    public T encode(T object) {
        return object;
    }

    @Override
    public T decode(T object) {
        return object;
    }

    @Override
    public Class<T> getDecodedType() {
        return type;
    }

    @Override
    public Class<T> getEncodedType() {
        return type;
    }

}
