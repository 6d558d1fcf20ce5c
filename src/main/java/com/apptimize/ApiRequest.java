/*
 * Represents one kind of request: it returns kind 4, takes its name from a string decoded once
 * when the class loads, and adds no fields of its own to a JSON response. createDefault hands out
 * a new ApiRequestChainBuilder, and the protected constructor passes whatever builder it gets
 * straight to BaseRequest.
 */
package com.apptimize;

import org.json.JSONObject;

class ApiRequest extends BaseRequest
{
    /**
     * Decoded and interned once at class load, so every getName call returns the same string
     * instance.
     */
    private static final String typeName = decode("");

    // XOR-decodes an obfuscated string literal with a key repeating every five characters
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static AbstractChainBuilder<?> createDefault()
    {
        return new ApiRequestChainBuilder();
    }

    protected ApiRequest(AbstractChainBuilder<?> builder)
    {
        super(builder);
    }

    /**
     * Leaves the response object untouched, so this type adds nothing beyond what BaseRequest
     * writes.
     */
    @Override
    protected void writeFields(JSONObject response)
    {
    }

    @Override
    String getName()
    {
        return typeName;
    }

    @Override
    int getKind()
    {
        // Fixed kind code for this request type.
        return 4;
    }
}
