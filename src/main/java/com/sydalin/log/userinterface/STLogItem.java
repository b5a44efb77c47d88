/*
 * Key and content pair; toString joins them with no separator.
 */
package com.sydalin.log.userinterface;

class STLogItem {
    public String key;
    public String content;

    @Override
    public String toString() {
        return new StringBuilder().append(key).append(content).toString();
    }
}
