/*
 * Main window of the log viewer: it starts an STLogServer, shows a settings tab with a QR code of
 * the server address and a push tab, and opens one tab per client IP as requests arrive. The frame
 * is the server's listener, so start, stop and request callbacks come on the Swing event thread
 * and update components directly. An application-wide key listener maps modifier shortcuts onto
 * the selected tab.
 */
package com.sydalin.log.userinterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.sydalin.apns.STPushPanel;
import com.sydalin.log.STConstraints;
import com.sydalin.log.STLogRequest;
import com.sydalin.log.STLogServer;
import com.sydalin.log.STLogServerListener;
import com.sydalin.log.STUtilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class STLogFrame extends JFrame implements STLogServerListener ,AWTEventListener{
    private static final long serialVersionUID = 1L;
    /**
     * Log tabs in creation order, searched by id to route each request; entries are removed
     * together with their tab on close.
     */
    private LinkedList<STLogPanel> logPanels;
    private JTabbedPane tabbedPane;
    private STSettingPanel settingPane;
    private STPushPanel pushPane;

    public static void main(String[] args) {
        // The frame is built on the event thread, as Swing components require.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                STLogFrame frame = new STLogFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        });
    }

    public STLogFrame() {
        super("Log Server");
        setSize(STConstraints.LOG_FRAME_SIZE);
        // Centers the window: on a 1920x1080 screen it lands at ((1920-850)/2, (1080-650)/2) =
        // (535, 215).
        setLocation((STConstraints.SCREEN_SIZE.width - STConstraints.LOG_FRAME_SIZE.width) / 2, (STConstraints.SCREEN_SIZE.height - STConstraints.LOG_FRAME_SIZE.height) / 2);
        final STLogServer logServer = new STLogServer();
        logServer.addLogServerListener(this);
        logPanels = new LinkedList<STLogPanel>();
        tabbedPane = new JTabbedPane();
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        settingPane = new STSettingPanel();
        // start does nothing while a server object exists, so restart only takes effect after stop
        // has cleared it.
        settingPane.getRestartButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logServer.start();
            }
        });
        tabbedPane.add("关于", settingPane);
        settingPane.getStopButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logServer.stop();
            }
        });
        pushPane = new STPushPanel();
        tabbedPane.add("推送", pushPane);
        logServer.start();
        // Receives key events from every window of the application, not only from focused parts of
        // this frame.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);

    }

    /**
     * Encodes the text as a UTF-8 QR code of QRCODE_SIZE pixels; encoder errors propagate to the
     * caller.
     */
    private Image generateQRCode(String code) throws Exception{
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, STConstraints.QRCODE_SIZE.width,
                STConstraints.QRCODE_SIZE.height, hints);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }

    // Keyboard shortcuts with a modifier: W closes the tab, N/1/T inserts a split line, D clears the tab.
    @Override
    public void eventDispatched(AWTEvent event) {
       if (event instanceof KeyEvent){
            KeyEvent ke = (KeyEvent)event;
            // Only key releases count, so a held key acts once; any of Meta, Ctrl, AltGr or Alt
            // serves as the modifier.
            if (ke.getID()==KeyEvent.KEY_RELEASED
                    &&(ke.isMetaDown()||ke.isControlDown()||ke.isAltGraphDown()||ke.isAltDown())){
                if (ke.getKeyCode()== KeyEvent.VK_W){
                    closeCurrentTab();
                }else if (ke.getKeyCode()== KeyEvent.VK_N || ke.getKeyCode()== KeyEvent.VK_1 || ke.getKeyCode()== KeyEvent.VK_T){
                    insertSplitLineInCurrentTab();
                }else if (ke.getKeyCode()== KeyEvent.VK_D){
                    cleanCurrentTab();
                }
            }
        }
    }

    private void insertSplitLineInCurrentTab(){
        Component component = tabbedPane.getSelectedComponent();
        if (component!=null&&component instanceof STLogPanel){
            ((STLogPanel)component).insertSplitLine();
        }
    }

    private void cleanCurrentTab(){
        Component component = tabbedPane.getSelectedComponent();
        if (component!=null&&component instanceof STLogPanel){
            ((STLogPanel)component).clear();
        }
    }

    /**
     * More than two tabs means at least one log tab exists besides the fixed ones: a selected log
     * tab leaves both the pane and logPanels, while a selected fixed tab stays. With only the two
     * fixed tabs, a confirmation dialog appears and Yes ends the process.
     */
    private void closeCurrentTab(){
        Integer index = tabbedPane.getSelectedIndex();
        Component component = tabbedPane.getSelectedComponent();
        if (tabbedPane.getTabCount()>2){
            if (component==settingPane||component==pushPane){}else{
                tabbedPane.removeTabAt(index);
                logPanels.remove(component);
            }
        }else{
            int result = JOptionPane.showConfirmDialog(STLogFrame.this,"恭喜你，你发现了新功能。But...你确定关闭窗口么?");
            if (result==JOptionPane.YES_OPTION){
                System.exit(0);
            }
        }
    }

    @Override
    public void logServerDidStart(STLogServer logServer) {
        setTitle("Log Server Started");
        String IP = STUtilities.getLocalIPAddress().getFirst();
        int port = logServer.getPort();
        String code = new StringBuilder().append("http://").append(IP).append(":").append(port).append("/bytedance/log/").toString();
        System.out.println(code);
        try {
            // If encoding fails the old image stays, and the label and buttons are still updated.
            settingPane.getImagePane().setImage(generateQRCode(code));
        }catch (Exception e){}
        settingPane.getLabel().setText("您可以使用头条扫描二维码或者手动输入地址" + IP + ":" + port);
        // Restart is disabled and stop enabled while running; logServerDidStop reverses both.
        settingPane.getRestartButton().setText("已启动");
        settingPane.getRestartButton().setEnabled(false);
        settingPane.getStopButton().setEnabled(true);
        settingPane.repaint();
    }

    @Override
    public void logServerDidReceiveRequest(STLogServer logServer, STLogRequest request) {
        // Requests are grouped by client IP; the first request from an IP creates, adds and
        // selects its tab.
        String name = request.clientIP;
        STLogPanel logPane = null;
        for (STLogPanel pane:logPanels){
            if (pane.getId().equals(name)){
                logPane = pane;
                break;
            }
        }
        if (logPane==null){
            logPane = new STLogPanel(name);
            tabbedPane.add(name,logPane);
            logPanels.add(logPane);
            tabbedPane.setSelectedComponent(logPane);
        }
        // An existing tab takes focus only when the settings tab is showing; the push tab or
        // another log tab stays selected.
        if (tabbedPane.getSelectedComponent()==settingPane){
            tabbedPane.setSelectedComponent(logPane);
        }
        // Font size and highlighted keys are read from the settings tab on every request, so
        // changes apply to later entries.
        logPane.appendLogRequest(request,settingPane.getFontSize(),settingPane.getHighlightedKeys());
    }

    @Override
    public void logServerDidStop(STLogServer logServer) {
        setTitle("Log Server Stopped");
        String IP = STUtilities.getLocalIPAddress().getFirst();
        int port = logServer.getPort();
        // Same address as on start, but with a close path in place of the log path.
        String code = new StringBuilder().append("http://").append(IP).append(":").append(port).append("/bytedance/close/").toString();
        try {
            settingPane.getImagePane().setImage(generateQRCode(code));
        }catch (Exception e){}
        settingPane.getLabel().setText("您可以使用头条扫描二维码或者手动将如下地址输入任意的头条WebView中snssdk://log/close");
        settingPane.getRestartButton().setText("启动");
        settingPane.getRestartButton().setEnabled(true);
        settingPane.getStopButton().setEnabled(false);
        settingPane.repaint();
    }
}
