/*
 * Turns each incoming HTTP request into an STLogRequest and hands it to a delegate, always
 * answering 200 with a fixed JSON success body. Query-string and form fields become the
 * parameters; only when there are none is a POST or PUT body parsed as a JSON object.
 */
package com.sydalin.log;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

class STLogHTTPD extends NanoHTTPD {

    STLogHTTPDDelegate delegate;

    public STLogHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        STLogRequest logRequest  = new STLogRequest();
        logRequest.method = method.name();
        logRequest.headers = headers;
        logRequest.clientIP = headers.get("http-client-ip");
        // NanoHTTPD stores the raw query string in parms under this key; it is decoded on its own
        // and then removed so it is not logged as a form field.
        String qs = parms.get("NanoHttpd.QUERY_STRING");
        if (qs != null) {
            try {
                logRequest.queryParameters = STUtilities.decodeURLQuery(qs);
            }catch (Exception e){}
        }
        parms.remove("NanoHttpd.QUERY_STRING");
        // Any field, including one from the query string, wins over the body: POST /x?a=1 with a
        // JSON body yields parameters {a=1}, and the body is not read.
        if (!(parms == null || parms.isEmpty())) {
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            for (Map.Entry<String, String> entry : parms.entrySet()) {
                parameters.put(entry.getKey(), entry.getValue());
            }
            logRequest.parameters = parameters;
        }else if ((Method.POST.equals(method)||Method.PUT.equals(method))&&files!=null&&!files.isEmpty()){
            String postData = files.get("postData");
            String contentType = headers.get("content-type");
            // Parameters such as "; charset=UTF-8" are left out of the comparison.
            String mediaType = contentType == null ? null : contentType.split(";")[0].trim();
            if ("application/json".equalsIgnoreCase(mediaType)
                    || "text/json".equalsIgnoreCase(mediaType)) {
                // A body that is not a JSON object is dropped, and the request is still logged.
                try {
                    logRequest.parameters = STUtilities.jsonToMap(JSONObject.fromObject(postData));
                }catch (Exception e){}
            }
        }
        // With no delegate the request is parsed and then dropped, but the client still gets the
        // success reply.
        if (delegate!=null){
            delegate.logHTTPDDidReceiveRequest(this,logRequest);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json;", "{\"data\":\"success\"}");
    }
}
