/*
 * Runs the HTTP log endpoint and relays its events to registered listeners on the Swing event
 * thread. start binds on a low-priority background thread, stepping up from the default port on
 * failure; stop closes connections and detaches the delegate. Every notification passes through
 * notifyOnMainThread, so listeners may touch Swing components directly. A non-null logHTTPD is
 * what start and the bind routine treat as a server already existing.
 */
package com.sydalin.log;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

public class STLogServer implements STLogHTTPDDelegate {

    private STLogHTTPD logHTTPD;

    /**
     * Null until the first bind or stop; true after a bind succeeds, false after stop.
     */
    private volatile Boolean started;

    private Integer port;
    private Integer retryCount;

    public Boolean isStarted() {
        return started;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Does nothing without a server; otherwise closes open connections, marks stopped, queues the
     * stop notice and clears logHTTPD so a later start builds a new one. port is kept, so the stop
     * notice still reports the last port.
     */
    public synchronized void stop(){
        if (logHTTPD!=null){
            logHTTPD.closeAllConnections();
            started = false;
            notifyOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (STLogServerListener listener : listeners) {
                        listener.logServerDidStop(STLogServer.this);
                    }
                }
            });
            if (logHTTPD!=null){
                logHTTPD.delegate=null;

            }
            logHTTPD = null;
        }
    }

    /**
     * Does nothing while a server exists. Binding runs on a background thread; the caller waits
     * only for a bind that is already under way.
     */
    public synchronized void start(){
        if (logHTTPD==null) {
            startInBackgroundThread();
        }
    }

    private LinkedList<STLogServerListener> listeners = new LinkedList<STLogServerListener>();

    public void addLogServerListener(STLogServerListener logServerListener){
        if (logServerListener==null){return;}
        listeners.add(logServerListener);
    }

    @Override
    public void logHTTPDDidReceiveRequest(STLogHTTPD logHTTPD, final STLogRequest logRequest) {
        notifyOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (STLogServerListener listener : listeners) {
                    listener.logServerDidReceiveRequest(STLogServer.this,logRequest);
                }
            }
        });
    }

    private synchronized void startInBackgroundThread(){
        // Each start resets the retry budget and begins again at the default port rather than
        // continuing from the last one used.
        retryCount = 0;
        port = STConstraints.LOG_SERVER_DEFAULT_PORT;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                buildLogHTTPD();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // On failure, retries on the next port up to the configured number of times.
    private synchronized void buildLogHTTPD(){
        if (logHTTPD==null){
            logHTTPD = new STLogHTTPD(STUtilities.getLocalIPAddress().getFirst(),port);
            try {
                logHTTPD.start();
                // The delegate is attached only once start returns without throwing.
                logHTTPD.delegate = this;
                started = true;
                notifyOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (STLogServerListener listener : listeners) {
                            listener.logServerDidStart(STLogServer.this);
                        }
                    }
                });
            }catch (Exception e){
                if (logHTTPD!=null){
                    logHTTPD.delegate=null;
                }
                logHTTPD = null;
                // retryCount goes from 0 to 10, so ports 10304 to 10314 are tried; if all fail,
                // logHTTPD stays null, started is unchanged and no listener is told.
                if (retryCount<STConstraints.LOG_SERVER_PORT_MAX_RETRY_TIME){
                    retryCount++;
                    port++;
                    buildLogHTTPD();
                }
            }
        }
    }


    private void notifyOnMainThread(Runnable runnable){
        if (runnable==null){return;}
        // Runs inline when already on the event thread; otherwise queues it for that thread.
        if (SwingUtilities.isEventDispatchThread()){
            runnable.run();
        }else{
            SwingUtilities.invokeLater(runnable);
        }
    }
}
