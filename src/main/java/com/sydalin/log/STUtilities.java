/*
 * Static helpers that share no state and can be called in any order. decodeURLQuery turns a raw
 * query string into a map of decoded pairs. jsonToMap copies a JSON object's top-level entries
 * into a plain map. getLocalIPAddress lists this machine's IPv4 addresses with the loopback ones
 * moved to the end.
 */
package com.sydalin.log;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.sf.json.JSONObject;

public class STUtilities {

    /**
     * Splits "a=1&b=2" into its pairs, URL-decoded as UTF-8. A malformed escape throws.
     */
    public static Map<String, String> decodeURLQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            // Skips the empty piece that "&&" leaves between two pairs, so no entry with an empty
            // key is added for it.
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            // Only the first '=' splits. A pair with no '=' such as "flag" becomes key "flag" with
            // value "", and "c=x=y" gives key "c" and value "x=y".
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // A key that appears twice keeps its last value. URLDecoder turns '+' into a space and
            // throws IllegalArgumentException on an escape such as "%zz".
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Object key : json.keySet()) {
            // Values are stored as json-lib returns them, so a nested object stays a JSONObject
            // rather than becoming a map.
            result.put((String) key, json.get(key));
        }
        return result;
    }

    /**
     * This machine's IPv4 addresses on interfaces that are up: the others first, loopback last.
     */
    public static LinkedList<String> getLocalIPAddress() {
        LinkedList<String> addresses = new LinkedList<String>();
        LinkedList<String> loopbacks = new LinkedList<String>();
        try {
            // If listing the interfaces throws SocketException, the catch below ends the scan and
            // the method returns whatever was collected so far, possibly an empty list.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        (address.isLoopbackAddress() ? loopbacks : addresses).add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
        }
        // Appending the loopbacks last means getFirst() returns a non-loopback address whenever
        // one is up.
        addresses.addAll(loopbacks);
        return addresses;
    }
}
