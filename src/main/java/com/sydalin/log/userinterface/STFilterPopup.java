/*
 * A JPopupMenu subclass that adds no behavior of its own.
 */
package com.sydalin.log.userinterface;

import javax.swing.JPopupMenu;

public class STFilterPopup extends JPopupMenu {
}
