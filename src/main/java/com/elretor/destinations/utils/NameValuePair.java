package com.elretor.destinations.utils;

/**
 * A name and value, used for URL query parameters and HTTP headers.
 */
public class NameValuePair {

    private final String _name;
    private final String _value;

    public NameValuePair(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return _name + "=" + _value;
    }
}
