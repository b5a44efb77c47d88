/*
 * Lays out the settings tab. The top row holds start and stop buttons, a font-size choice and a
 * drop-down of checkbox rows for the keys to highlight. The QR-code image sits in the centre and
 * an address label at the bottom. The panel only builds and exposes components: other code wires
 * the buttons and fills the image and label through the getters. That code reads getFontSize and
 * getHighlightedKeys to get the choices current at the moment of the call.
 */
package com.sydalin.log.userinterface;

import com.sydalin.log.STConstraints;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * The 关于 tab: the server's QR code and address, its start and stop buttons, and the font size
 * and highlighted keys that later log entries use.
 */
public class STSettingPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private JButton restartButton = new JButton("启动");
    private JButton stopButton = new JButton("停止");
    private STImagePanel imagePane = new STImagePanel();
    private JLabel label = new JLabel();
    private JComboBox<Integer> fontSizeComboBox = new JComboBox<Integer>(new Integer[]{12, 14, 16, 18, 20, 24});
    private STFilterComboBox filterComboBox = new STFilterComboBox();

    public STSettingPanel() {
        setLayout(new BorderLayout());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(restartButton);
        // The stop button starts disabled and the start button enabled, which matches a server
        // that is not yet running.
        stopButton.setEnabled(false);
        controls.add(stopButton);
        controls.add(new JLabel("字体大小"));
        // The preselected size must be one of the listed values. A non-editable JComboBox ignores
        // a value that is not in its model.
        fontSizeComboBox.setSelectedItem(14);
        controls.add(fontSizeComboBox);
        controls.add(new JLabel("高亮"));
        for (String key : STConstraints.LOG_EVENT_KEY_NAMES) {
            // Adds one row per name in LOG_EVENT_KEY_NAMES, in that order.
            filterComboBox.addItem(new STFilterItem(true, key));
        }
        // One checkbox is reused for every row and reconfigured on each call from the item's text
        // and selected flag. The cast requires every item in the box to be an STFilterItem.
        filterComboBox.setRenderer(new ListCellRenderer<Object>() {
            private JCheckBox checkBox = new JCheckBox();

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                STFilterItem item = (STFilterItem) value;
                checkBox.setText(item.value);
                checkBox.setSelected(item.selected);
                // Following the list's selection background marks the row under the pointer the
                // way a normal list would.
                checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                return checkBox;
            }
        });
        controls.add(filterComboBox);
        add(controls, BorderLayout.NORTH);
        // Gives the centre a preferred size equal to QRCODE_SIZE, so BorderLayout leaves room for
        // the whole code.
        imagePane.setPreferredSize(STConstraints.QRCODE_SIZE);
        add(imagePane, BorderLayout.CENTER);
        add(label, BorderLayout.SOUTH);
    }

    public JButton getRestartButton() {
        return restartButton;
    }

    public JButton getStopButton() {
        return stopButton;
    }

    public STImagePanel getImagePane() {
        return imagePane;
    }

    public JLabel getLabel() {
        return label;
    }

    public int getFontSize() {
        // Unboxes the chosen size. The constructor preselects 14, so a selection exists from the
        // start.
        return (Integer) fontSizeComboBox.getSelectedItem();
    }

    public List<String> getHighlightedKeys() {
        List<String> keys = new LinkedList<String>();
        // Keys come back in the order that getSelectedItems returns the items.
        for (STFilterItem item : filterComboBox.getSelectedItems()) {
            keys.add(item.value);
        }
        return keys;
    }
}
