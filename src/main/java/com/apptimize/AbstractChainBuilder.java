/*
 * Self-typed query builder base whose build step wraps the configured builder itself in a new
 * ApiRequest.
 */
package com.apptimize;

public abstract class AbstractChainBuilder<T extends AbstractChainBuilder<T>> extends QueryBuilder<T, ApiRequest>
{
    @Override
    public ApiRequest build()
    {
        return new ApiRequest(this);
    }
}
