/*
 * Receives a log server's requests, starts and stops on the Swing event thread.
 */
package com.sydalin.log;

public interface STLogServerListener {
    void logServerDidReceiveRequest(STLogServer logServer, STLogRequest request);
    void logServerDidStart(STLogServer logServer);
    void logServerDidStop(STLogServer logServer);
}
