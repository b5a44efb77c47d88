/*
 * Shared constants: window and QR code sizes, lists of log event key names, and the log server's
 * starting port and retry limit.
 */
package com.sydalin.log;

import java.awt.Dimension;
import java.awt.Toolkit;

public class STConstraints {
    public static final Dimension QRCODE_SIZE = new Dimension(300,300);
    public static final String [] LOG_EVENT_PROPERTIES_ORDER = new String[]{"category", "tag", "event", "label", "Event Name"};
    public static final String [] LOG_EVENT_KEY_NAMES =  new String[]{"Event Name", "tag", "event", "event_name", "screen_name", "prev_screen_name", "context"};
    /**
     * Read once when the class loads, so a later change of display size is not seen.
     */
    public static final Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();
    public static final Dimension LOG_FRAME_SIZE = new Dimension(850, 650);
    public static final Integer LOG_SERVER_DEFAULT_PORT = 10304;
    /**
     * Allows up to ten retries, so ports 10304 through 10314 are tried.
     */
    public static final  Integer LOG_SERVER_PORT_MAX_RETRY_TIME = 10;
}
