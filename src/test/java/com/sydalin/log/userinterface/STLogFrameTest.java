/*
 * Runs end-to-end tests of the log window. One STLogFrame is opened for the whole class, and its
 * tabs and settings panel are found by walking the component tree. Tests send real GET requests to
 * the address shown in the settings label, then poll the Swing components until the expected text
 * or title appears. Component reads and writes go through onEDT. Client tabs and the server state
 * carry over between tests, so each test waits for its own line and does not assume a fresh pane.
 */
package com.sydalin.log.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalin.log.STUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

public class STLogFrameTest {
    /**
     * Requests are sent to the first non-loopback address, and the tests expect the client's tab
     * to be titled with that same address.
     */
    private static final String IP = STUtilities.getLocalIPAddress().getFirst();
    private static STLogFrame frame;
    private static JTabbedPane tabs;
    private static STSettingPanel settings;
    private static String startLabel;

    /**
     * Runs the callable on the event thread and waits for it. An exception thrown inside comes
     * back from task.get wrapped in ExecutionException.
     */
    public static <T> T onEDT(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Searches depth-first, a parent before its children, in getComponents order. Indexes into the
     * returned list, as in the push-panel test, follow that order.
     */
    public static <T> List<T> find(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                find(child, type, found);
            }
        }
        return found;
    }

    private static void waitForTitle(final String title) throws Exception {
        // Polls up to 100 times, 100 ms apart, so it waits about 10 seconds before the final
        // assertion reports the title it saw.
        for (int i = 0; i < 100 && !title.equals(onEDT(() -> frame.getTitle())); i++) {
            Thread.sleep(100);
        }
        assertEquals(title, onEDT(() -> frame.getTitle()));
    }

    private static String url() throws Exception {
        String label = onEDT(() -> settings.getLabel().getText());
        return "http://" + label.substring(label.indexOf(IP)) + "/bytedance/log/";
    }

    private static void get(String query) throws Exception {
        assertEquals(200, ((java.net.HttpURLConnection) new URL(url() + query).openConnection()).getResponseCode());
    }

    /** The text pane of this machine's client tab, once its text holds the expected line. */
    private static JTextPane clientPane(String expected) throws Exception {
        // The tab is looked up by IP on every try, since it may not exist yet or may have been
        // closed and recreated. A tab counts only once its text holds the expected line.
        for (int i = 0; i < 100; i++) {
            JTextPane pane = onEDT(() -> {
                int index = tabs.indexOfTab(IP);
                return index < 0 ? null : find(tabs.getComponentAt(index), JTextPane.class, new ArrayList<JTextPane>()).get(0);
            });
            if (pane != null && onEDT(() -> pane.getText()).contains(expected)) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + expected + " in the " + IP + " tab");
    }

    private static void shortcut(final int keyCode) throws Exception {
        onEDT(() -> {
            // Sends a synthetic Ctrl key release straight to the frame's eventDispatched,
            // bypassing the real keyboard.
            frame.eventDispatched(new KeyEvent(tabs, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    @BeforeClass
    public static void openFrame() throws Exception {
        // Opens the frame once, waits up to about 10 seconds for the started title, and records
        // the label before any test stops and restarts the server.
        frame = onEDT(() -> new STLogFrame());
        tabs = find(frame.getContentPane(), JTabbedPane.class, new ArrayList<JTabbedPane>()).get(0);
        settings = (STSettingPanel) tabs.getComponentAt(0);
        waitForTitle("Log Server Started");
        startLabel = onEDT(() -> settings.getLabel().getText());
    }

    @Test
    public void startShowsAddressAndQRCodeInSettingsTab() throws Exception {
        assertEquals("关于", tabs.getTitleAt(0));
        assertEquals("推送", tabs.getTitleAt(1));
        // The server is expected on port 10304 at this machine's first address.
        assertTrue(startLabel, startLabel.endsWith(IP + ":10304"));
        assertEquals("已启动", settings.getRestartButton().getText());
        assertFalse(settings.getRestartButton().isEnabled());
        assertTrue(settings.getStopButton().isEnabled());
        // Paints the image panel into a 300 by 300 buffer and counts opaque black pixels along the
        // middle row. Any black pixel shows that a QR image was drawn.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        onEDT(() -> {
            settings.getImagePane().setSize(300, 300);
            settings.getImagePane().paint(image.getGraphics());
            return null;
        });
        int black = 0;
        for (int x = 0; x < 300; x++) {
            black += image.getRGB(x, 150) == 0xFF000000 ? 1 : 0;
        }
        assertTrue(black > 0);
    }

    @Test
    public void requestEntryIsOrderedAndHighlightedInTheChosenFontSize() throws Exception {
        onEDT(() -> {
            // Selects the second filter item and font size 20. The assertions below expect this to
            // leave "event" bold and "tag" plain.
            for (JComboBox<?> box : find(settings, JComboBox.class, new ArrayList<JComboBox>())) {
                if (box instanceof STFilterComboBox) {
                    box.setSelectedItem(((STFilterComboBox) box).getAllItems().get(1));
                } else {
                    box.setSelectedItem(20);
                }
            }
            // The settings tab is selected first, so the check after the request shows that the
            // client's tab was brought to the front.
            tabs.setSelectedIndex(0);
            return null;
        });
        get("?zzz=1&event=click&tag=home&category=c");
        final JTextPane pane = clientPane("zzz : 1");
        // The pane sits inside a viewport inside a scroll pane, so three getParent calls reach the
        // tab's panel.
        assertEquals(pane.getParent().getParent().getParent(), onEDT(() -> tabs.getSelectedComponent()));
        String[] lines = onEDT(() -> pane.getText()).split("\n");
        // After the header, category, tag and event appear in the fixed order, and zzz, which is
        // not in that order, comes last.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GET"));
        assertEquals("category : c", lines[1]);
        assertEquals("tag : home", lines[2]);
        assertEquals("event : click", lines[3]);
        assertEquals("zzz : 1", lines[4]);
        StyledDocument document = pane.getStyledDocument();
        String text = onEDT(() -> document.getText(0, document.getLength()));
        AttributeSet event = document.getCharacterElement(text.indexOf("event")).getAttributes();
        AttributeSet tag = document.getCharacterElement(text.indexOf("tag")).getAttributes();
        assertTrue(StyleConstants.isBold(event));
        assertFalse(StyleConstants.isBold(tag));
        assertEquals(20, StyleConstants.getFontSize(tag));
    }

    @Test
    public void shortcutsSplitClearAndCloseTheCurrentTab() throws Exception {
        get("?event=first");
        final JTextPane pane = clientPane("event : first");
        onEDT(() -> {
            tabs.setSelectedIndex(tabs.indexOfTab(IP));
            return null;
        });
        // Ctrl+N appends an 80-dash rule, Ctrl+D clears the pane and Ctrl+W closes the current
        // tab.
        shortcut(KeyEvent.VK_N);
        assertTrue(onEDT(() -> pane.getText()).endsWith("event : first\n" + "--------------------------------------------------------------------------------\n"));
        shortcut(KeyEvent.VK_D);
        assertEquals("", onEDT(() -> pane.getText()));
        shortcut(KeyEvent.VK_W);
        assertEquals(-1, (int) onEDT(() -> tabs.indexOfTab(IP)));
        get("?event=again");
        // After the tab is closed, the next request must create a new pane.
        assertTrue(clientPane("event : again") != pane);
    }

    @Test
    public void stopAndStartUpdateTheSettingsTab() throws Exception {
        // The address is recorded before stopping; restarting must show the same address and port
        // again.
        String before = url();
        onEDT(() -> {
            settings.getStopButton().doClick();
            return null;
        });
        waitForTitle("Log Server Stopped");
        // While stopped, the label shows the close link instead of the address.
        assertTrue(onEDT(() -> settings.getLabel().getText()).contains("snssdk://log/close"));
        assertEquals("启动", settings.getRestartButton().getText());
        assertTrue(settings.getRestartButton().isEnabled());
        assertFalse(settings.getStopButton().isEnabled());

        onEDT(() -> {
            settings.getRestartButton().doClick();
            return null;
        });
        waitForTitle("Log Server Started");
        assertFalse(settings.getRestartButton().isEnabled());
        assertEquals(before, url());
    }
}
