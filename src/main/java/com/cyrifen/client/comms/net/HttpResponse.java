/*
 * An immutable result that HttpManager hands to ApiRequest.onResponse for every answered request,
 * whatever its status.
 */
package com.cyrifen.client.comms.net;

/**
 * Status and body of an answered request; for an error status the body is the error body.
 */
public class HttpResponse {

    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Any 2xx status, 202 and 204 included.
     */
    public boolean isSuccess() {
        // 1xx and 3xx statuses, such as 304, count as not successful.
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
