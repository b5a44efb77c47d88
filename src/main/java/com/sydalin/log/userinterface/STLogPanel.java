/*
 * Shows one client's log as append-only styled text in a read-only text pane inside a scroll pane,
 * identified by the id it is built with. appendLogRequest writes a timestamped header line and
 * then one line per parameter. insertSplitLine writes a dashed rule, and clear empties the text.
 * Every write goes through append, which inserts at the end of the document with its own font size
 * and highlight and then moves the caret to the end.
 */
package com.sydalin.log.userinterface;

import com.sydalin.log.STConstraints;
import com.sydalin.log.STLogRequest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * One client's tab: its log requests, newest at the bottom.
 */
public class STLogPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private String id;
    private JTextPane textPane = new JTextPane();

    public STLogPanel(String id) {
        this.id = id;
        setLayout(new BorderLayout());
        textPane.setEditable(false);
        add(new JScrollPane(textPane), BorderLayout.CENTER);
    }

    public String getId() {
        return id;
    }

    /**
     * A line with the time and the method, then a line per parameter: the keys of
     * LOG_EVENT_PROPERTIES_ORDER first, in that order, then the others. Highlighted keys are red
     * and bold.
     */
    public void appendLogRequest(STLogRequest request, int fontSize, List<String> highlightedKeys) {
        // The parsed parameters take precedence; queryParameters is shown only when parameters is
        // null. If both are null, only the header line is written.
        Map<String, ?> parameters = request.parameters != null ? request.parameters : request.queryParameters;
        Map<String, Object> ordered = new LinkedHashMap<String, Object>();
        if (parameters != null) {
            // LinkedHashMap keeps insertion order, and putAll only replaces the values of keys
            // that are already present without moving them. With an order of (category, tag,
            // event) and parameters {zzz, event, tag, category}, the lines come out as category,
            // tag, event, zzz. Keys outside the list follow in the parameters map's own iteration
            // order.
            for (String key : STConstraints.LOG_EVENT_PROPERTIES_ORDER) {
                if (parameters.containsKey(key)) {
                    ordered.put(key, parameters.get(key));
                }
            }
            ordered.putAll(parameters);
        }
        // The timestamp is the moment of appending, not when the request arrived.
        append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + request.method + "\n", fontSize, false);
        for (Map.Entry<String, Object> entry : ordered.entrySet()) {
            STLogItem item = new STLogItem();
            item.key = entry.getKey();
            // String concatenation turns a null value into the text "null".
            item.content = " : " + entry.getValue() + "\n";
            // highlightedKeys must not be null. Highlighting matches the exact key string.
            append(item.toString(), fontSize, highlightedKeys.contains(item.key));
        }
    }

    public void insertSplitLine() {
        char[] line = new char[80];
        Arrays.fill(line, '-');
        // There is no caller-supplied size here, so the rule uses the font size of the text pane's
        // current character attributes.
        append(new String(line) + "\n", StyleConstants.getFontSize(textPane.getCharacterAttributes()), false);
    }

    public void clear() {
        textPane.setText("");
    }

    private void append(String text, int fontSize, boolean highlighted) {
        // A fresh attribute set per call keeps one line's colour and weight from carrying over to
        // the next.
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, fontSize);
        if (highlighted) {
            StyleConstants.setForeground(attributes, Color.RED);
            StyleConstants.setBold(attributes, true);
        }
        StyledDocument document = textPane.getStyledDocument();
        try {
            // Inserting at the document's current length is always a valid offset, so the
            // exception is ignored.
            document.insertString(document.getLength(), text, attributes);
        } catch (BadLocationException e) {
        }
        // Moving the caret to the end makes the scroll pane follow the newest text.
        textPane.setCaretPosition(document.getLength());
    }
}
