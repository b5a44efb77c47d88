/*
 * Callback through which STLogHTTPD passes each parsed request to its owner.
 */
package com.sydalin.log;

interface STLogHTTPDDelegate {
    void logHTTPDDidReceiveRequest(STLogHTTPD logHTTPD, STLogRequest logRequest);
}
