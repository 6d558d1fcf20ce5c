package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Makes the handler for an image-typed value: the value is the image URI, which goes to the queue.
 */
class HandlerFactory {

    static ImageValueHandler<?, ?> create(final RequestQueue queue) {
        return new ImageValueHandler<String, URI>() {
            @Override
            public Class<String> getType() {
                return String.class;
            }

            @Override
            public URI handle(String value) throws FetchException {
                URI uri;
                try {
                    uri = new URI(value);
                } catch (URISyntaxException e) {
                    throw new FetchException(e);
                }
                queue.add(uri);
                return uri;
            }
        };
    }
}
