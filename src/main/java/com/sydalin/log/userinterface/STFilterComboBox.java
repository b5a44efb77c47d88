/*
 * Combo box of STFilterItem checkboxes: picking an item flips its selected flag instead of
 * changing the combo's selection, and the popup list is redrawn to show the new state. Other kinds
 * of item are ignored when picked. getSelectedItems and getAllItems walk the model in order and
 * cast each entry to STFilterItem, so any other item type makes them throw.
 */
package com.sydalin.log.userinterface;

import java.util.LinkedList;
import java.util.List;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.ComboPopup;

public class STFilterComboBox extends JComboBox<Object> {
    private static final long serialVersionUID = 1L;

    // Toggles the item's selection instead of replacing the combo box selection.
    @Override
    public void setSelectedItem(Object item) {
        if (item instanceof  STFilterItem){
            ((STFilterItem)item).selected = !((STFilterItem) item).selected;
            // Redraws the popup's list; a UI with no accessible popup child, or any failure
            // reaching it, just skips the redraw.
            if(getUI().getAccessibleChildrenCount(this) != 0) {
                try{
                    Accessible child = getUI().getAccessibleChild(this, 0);
                    if(child != null && child instanceof ComboPopup) {
                        JList<?> list = ((ComboPopup)child).getList();
                        list.updateUI();
                    }
                }catch (Exception e){}
            }
        }
    }

    /**
     * Items are matched by identity; a match is cleared and then toggled, so it ends up selected
     * whatever its previous state.
     */
    public void selectItem(STFilterItem item) {
        List<STFilterItem> allItems = getAllItems();
        for (STFilterItem allItem : allItems) {
            if (item.equals(allItem)){
                item.selected = false;
                setSelectedItem(item);
            }
        }
    }

    /**
     * The empty body means calls through this method neither open nor close the popup.
     */
    @Override
    public void setPopupVisible(boolean v) {

    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        updateUI();
    }

    public List<STFilterItem> getSelectedItems() {
        LinkedList<STFilterItem> resultItems = new LinkedList<STFilterItem>();
        int count = this.getItemCount();
        for (int index=0;index<count; index++) {
            STFilterItem item = (STFilterItem) getItemAt(index);
            if (item.selected){
                resultItems.add(item);
            }
        }
        return resultItems;
    }

    public List<STFilterItem> getAllItems() {
        LinkedList<STFilterItem> resultItems = new LinkedList<STFilterItem>();
        int count = this.getItemCount();
        for (int index=0;index<count; index++) {
            STFilterItem item = (STFilterItem) getItemAt(index);
            resultItems.add(item);
        }
        return resultItems;
    }
}
