/*
 * Mutable checkbox-style filter entry; selected must be non-null where STFilterComboBox unboxes
 * it.
 */
package com.sydalin.log.userinterface;

public class STFilterItem {
    public Boolean selected =false;
    public String value = null;

    public STFilterItem(Boolean selected, String value) {
        this.selected = selected;
        this.value = value;
    }

    public STFilterItem(){
        this(false,null);
    }
}
