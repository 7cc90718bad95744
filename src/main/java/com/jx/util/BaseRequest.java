/*
 * Abstract base for requests that carry a settable URL. Subclasses supply the path and the JSON
 * parameters, and the HTTP method defaults to POST.
 */
package com.jx.util;

import org.json.JSONObject;

public abstract class BaseRequest  {
    protected String url;
    protected static String postMethod = "POST";
    protected static String getMethod = "GET";

    public BaseRequest(String url){
        this.url = url;
    }

    public void setUrl(String url) {
        this.url=url;
    }
    public abstract String getPath();

    /**
     * Subclasses can override this, for example to return the GET value.
     */
    protected String getMethod(){
        return postMethod;
    }

    public abstract JSONObject buildParams();
}
