// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.http.client;

/** Holder of the request method names HttpUtils.send accepts. */
public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
