/*
 * Abstract base for JSON types. Both constructors do nothing.
 */
package com.jx.util;

import org.json.JSONObject;

public abstract class JsonBase {
    public JsonBase(JSONObject json) {

    }

    public JsonBase() {

    }
}
