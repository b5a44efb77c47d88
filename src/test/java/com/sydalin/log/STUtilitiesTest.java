/*
 * Unit tests for the three STUtilities helpers, one test each. All use literal inputs except the
 * address test, which reads the machine's real interfaces.
 */
package com.sydalin.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Test;

public class STUtilitiesTest {

    @Test
    public void decodesQueryPairsAndRefusesMalformedEscapes() throws Exception {
        // The input covers an empty pair from "&&", '+' as a space, a key without '=', an encoded
        // '=' inside a value and an encoded key with an empty value. A size of 5 shows the empty
        // pair added nothing.
        Map<String, String> query = STUtilities.decodeURLQuery("a=1&&b=%E4%B8%AD+x&flag&c=x%3Dy&%E9%94%AE=");
        assertEquals(5, query.size());
        assertEquals("1", query.get("a"));
        assertEquals("中 x", query.get("b"));
        assertEquals("", query.get("flag"));
        assertEquals("x=y", query.get("c"));
        assertEquals("", query.get("键"));
        try {
            // A '%' followed by characters that are not hex digits must throw
            // IllegalArgumentException.
            STUtilities.decodeURLQuery("a=%zz");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void jsonBecomesMapOfItsTopLevelValues() {
        Map<String, Object> map = STUtilities.jsonToMap(JSONObject.fromObject("{\"a\":1,\"b\":\"x\",\"c\":{\"d\":true}}"));
        assertEquals(3, map.size());
        assertEquals(1, map.get("a"));
        assertEquals("x", map.get("b"));
        // A nested object stays a JSONObject and is not converted into a map.
        assertEquals(true, ((JSONObject) map.get("c")).get("d"));
    }

    @Test
    public void localAddressesAreIPv4WithLoopbackLast() {
        for (String address : STUtilities.getLocalIPAddress()) {
            assertTrue(address, address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        }
        // Requires at least one IPv4 loopback address that is up; on an empty list getLast throws
        // NoSuchElementException.
        assertTrue(STUtilities.getLocalIPAddress().getLast().startsWith("127."));
    }
}
