/*
 * Plain holder for one parsed HTTP request; toString gives a one-line summary of method, URL,
 * client IP, parameters and headers.
 */
package com.sydalin.log;

import java.util.Map;

public class STLogRequest {
    public String clientIP;
    public String method;
    public String resource;
    public String requestURL;
    /**
     * Stays null when the request had no fields and no parsable JSON body.
     */
    public Map<String, Object> parameters;
    public Map<String, String> queryParameters;
    public Map<String, String> headers;

    @Override
    public String toString() {
        return new StringBuilder().append(method).append(" ").append(requestURL).append(" from:").append(clientIP).append(" parameters:").append(parameters).append(" Headers").append(headers).toString();
    }
}
