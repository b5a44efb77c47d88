/*
 * Builds a fixed-position Swing form for sending one Apple push notification with JavaPNS,
 * prefilled from the shared STUserDefaults settings. The constructor lays out the rows and reads
 * saved values; the push button routes to actionPerformed. That method validates the fields,
 * writes them back to the settings, assembles a PushNotificationPayload, connects with the chosen
 * .p12 certificate and password, sends to a single device token and then closes the connection.
 * The certificate field is not editable and is filled only by the saved path or by
 * selectCertificateFile. Problems are reported in message dialogs and end the send.
 */
package com.sydalin.apns;

import com.sydalin.STUserDefaults;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.UnrecoverableKeyException;

import javapns.communication.exceptions.InvalidKeystorePasswordException;
import javapns.communication.exceptions.InvalidKeystoreReferenceException;
import javapns.devices.Device;
import javapns.devices.implementations.basic.BasicDevice;
import javapns.notification.AppleNotificationServerBasicImpl;
import javapns.notification.PushNotificationManager;
import javapns.notification.PushNotificationPayload;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONObject;

public class STPushPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JTextField certificationField;
	private JCheckBox environmentCheckBox;
	private JCheckBox availableCheckBox;
	private JPasswordField passwordField;
	private JTextField tokenField;
	private JTextField groupIdField;
	private JTextField badgeField;
	private JTextField actionField;
	private JTextField openURLField;
	private JTextArea alertTextArea;
	private JTextArea otherTextArea;

	public STPushPanel() {
		// With no layout manager, every component is placed by setBounds in absolute pixels, so
		// moving one row means shifting the top values of all rows below it.
		setLayout(null);

		Integer labelWidth = 100;// label的宽度
		Integer labelX = 20;
		Integer labelHeight = 30;// label的高度
		Integer fieldWidth = 400;// 每个field的宽度
		Integer fieldMargin = 20;// label和field的间距
		Integer fieldHeight = 25;// 每个field的高度
		Integer areaHeight = 80;// 每个TextArea的高度
		// top is the y of the current row; each block adds fieldHeight + columnMargin = 40, so
		// rows fall at 10, 50, 90 and so on, with the OpenURL row at 250.
		Integer top = 10; // 每行的起始位置
		Integer columnMargin = 15; // 行和行之间的间隔

		{
			JLabel label = new JLabel();
			label.setText("选择证书");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);

			// A saved certificate path whose file no longer exists is dropped, so the field starts
			// empty.
			String filePath = STUserDefaults.getInstance().getValueForKey("CertificationPath");
			if (filePath != null) {
				if (!(new File(filePath).exists())) {
					filePath = null;
				}
			}
			certificationField = new JTextField(filePath);
			certificationField.setBounds(labelX + labelWidth + fieldMargin, top, 250, fieldHeight);
			certificationField.setEditable(false);
			certificationField.setEnabled(false);
			add(certificationField);

			JButton certButton = new JButton();
			certButton.setText("选择");
			// The certificate field spans x 140 to 390 and the button sits at 20 + 100 + 250 + 40
			// = 410.
			certButton.setBounds(labelX + labelWidth + 250 + fieldMargin * 2, top + 2, 80, 30);
			add(certButton);
			certButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectCertificateFile();
				}
			});
			// x = 20 + 100 + 350 + 40 = 510; the Content-Available box then follows at 510 + 100 +
			// 20 = 630.
			Integer x = labelX + labelWidth + 350 + fieldMargin * 2;
			boolean productionEnvironment = false;
			String cachedEnvironment = STUserDefaults.getInstance().getValueForKey("Environment");
			// Only the exact stored string "Distribution" selects production; actionPerformed
			// writes either that or "Developer".
			if (cachedEnvironment != null && cachedEnvironment.equals("Distribution")) {
				productionEnvironment = true;
			}
			environmentCheckBox = new JCheckBox("发布环境");
			environmentCheckBox.setBounds(x, top, 100, 30);
			environmentCheckBox.setSelected(productionEnvironment);
			add(environmentCheckBox);

			availableCheckBox = new JCheckBox("Content-Available");
			availableCheckBox.setBounds(x + 100 + fieldMargin, top, 150, 30);
			String cachedAvailable = STUserDefaults.getInstance().getValueForKey("Available");
			boolean available = false;
			// Matches the "Available" or "NotAvailable" strings that actionPerformed stores.
			if (cachedAvailable != null && cachedAvailable.equals("Available")) {
				available = true;
			}

			availableCheckBox.setSelected(available);
			add(availableCheckBox);
		}

		top = top + (fieldHeight + columnMargin);

		{
			JLabel label = new JLabel();
			label.setText("证书密码");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);

			passwordField = new JPasswordField(STUserDefaults.getInstance().getValueForKey("Password"));
			passwordField.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, fieldHeight);
			add(passwordField);
		}

		top = top + (fieldHeight + columnMargin);

		{
			JLabel label = new JLabel();
			label.setText("DeviceToken");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);
			tokenField = new JTextField(STUserDefaults.getInstance().getValueForKey("DeviceToken"));
			tokenField.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, fieldHeight);
			add(tokenField);
		}

		top = top + (fieldHeight + columnMargin);

		{
			JLabel label = new JLabel();
			label.setText("GroupID");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);
			groupIdField = new JTextField(STUserDefaults.getInstance().getValueForKey("GroupID"));
			groupIdField.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, fieldHeight);
			add(groupIdField);
		}

		top = top + (fieldHeight + columnMargin);

		{
			JLabel label = new JLabel();
			label.setText("BadgeValue");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);
			// The badge is not restored from settings and starts at 1 on every launch.
			badgeField = new JTextField("1");
			badgeField.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, fieldHeight);
			add(badgeField);
		}

		top = top + (fieldHeight + columnMargin);
		{
			JLabel label = new JLabel();
			label.setText("Action");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);
			actionField = new JTextField();
			actionField.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, fieldHeight);
			add(actionField);
		}

		top = top + (fieldHeight + columnMargin);
		{
			JLabel label = new JLabel();
			label.setText("OpenURL");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);
			openURLField = new JTextField();
			openURLField.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, fieldHeight);
			add(openURLField);

			JLabel desc = new JLabel("<html>"
					+ "需要打开某个页面."
					+ "个人主页: profile?uid=10，" + "通知: notification，" + "消息:msg<br />"
					+ "有关跳转的定义，请参考" + "<a href=https://wiki.example/pages/viewpage.action?pageId=12094465>"
					+ "App页面跳转定义" + "</a><br />" + "<span style='color:red'>" + "PS.这里不需要加snssdkxxx://" + "</span>"
					+ "</html>");
			// Placed 7px under the OpenURL field (250 + 25 + 7 = 282) and 48px tall, which is why
			// the next row adds an extra 50.
			desc.setBounds(openURLField.getX(), openURLField.getY() + fieldHeight + 7, 600, 48);
			desc.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// An HTML link inside a JLabel does not react to clicks by itself, so the
					// click point, in label coordinates, is tested against a fixed box. Changing
					// the label text or font moves the link and needs this box updated.
					Point point = e.getPoint();
					// 点击区域大致对应链接文字所在的位置
					if (point.x >= 141 && point.y >= 16 && point.x <= 240 && point.y <= 35) {
						Desktop desktop = Desktop.getDesktop();
						try {
							desktop.browse(URI.create("https://wiki.example/pages/viewpage.action?pageId=12094465"));
						} catch (IOException e1) {
						}
					}
				}
			});
			add(desc);
		}

		// The extra 50 leaves room for the description label, putting AlertText at 250 + 40 + 50 =
		// 340.
		top = top + (fieldHeight + columnMargin + 50);

		{
			JLabel label = new JLabel();
			label.setText("AlertText");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);

			String alert = STUserDefaults.getInstance().getValueForKey("AlertText");
			// A missing or empty saved alert falls back to a default test text.
			if (alert == null || alert.length() == 0) {
				alert = "测试推送";
			}
			alertTextArea = new JTextArea(alert);
			alertTextArea.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, areaHeight);
			// Borrowing a text field's border gives the text areas the same framed look.
			alertTextArea.setBorder(badgeField.getBorder());
			add(alertTextArea);
		}

		// Text areas are 80 tall, so the next row starts 95 lower: the other-content area at 435
		// and the push button at 530.
		top = top + (columnMargin + areaHeight);

		{
			JLabel label = new JLabel();
			label.setText("其它内容");
			label.setBounds(labelX, top, labelWidth, labelHeight);
			add(label);
			String otherText = STUserDefaults.getInstance().getValueForKey("OtherText");
			otherTextArea = new JTextArea(otherText);
			otherTextArea.setBounds(labelX + labelWidth + fieldMargin, top, fieldWidth, areaHeight);
			otherTextArea.setBorder(badgeField.getBorder());
			add(otherTextArea);

			JLabel msg = new JLabel();
			msg.setText("<html>这里直接按照JSON结构输入就可以了<br />比如输入'key':'value',则最终效果为<br />{'aps':{...},'key':'value'}"
					+ "<br />" + "<span style='color:red'>PS.字符串请自带引号</span></html>");
			msg.setBounds(labelX + labelWidth + fieldMargin * 2 + fieldWidth, top, 230, areaHeight);
			msg.setFont(new Font("Dialog", Font.PLAIN, 14));
			add(msg);
		}

		top = top + (columnMargin + areaHeight);
		{
			JButton button = new JButton();
			button.setText("推送");
			button.setBounds(labelX, top, 80, 30);
			add(button);
			// The panel itself handles the push button, so actionPerformed runs on the Swing event
			// thread and the window waits while it connects and sends.
			button.addActionListener(this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Each setting is saved as soon as its own check passes, so a later failing check still
		// leaves the earlier values stored.
		String certificatePath = certificationField.getText();
		// Only the extension is checked, case-insensitively; for example, "cert.P12" passes.
		if (certificatePath == null || !(certificatePath.toLowerCase().endsWith("p12"))) {
			alert("请选择p12证书文件");
			return;
		}
		STUserDefaults.getInstance().setValueForKey("CertificationPath", certificatePath);

		String certificatePassword = String.copyValueOf(passwordField.getPassword());
		STUserDefaults.getInstance().setValueForKey("Password", certificatePassword);

		String deviceToken = tokenField.getText();
		if (deviceToken != null) {
			// Strips angle brackets and every whitespace run, so a pasted "<abcd1234 ef567890
			// ...>" becomes one unbroken string.
			deviceToken = deviceToken.replaceAll("<", "").replaceAll("\\s*", "").replaceAll(">", "");
		}

		if (deviceToken == null || deviceToken.length() == 0) {
			alert("DeviceToken 不能为空");
			return;
		}

		deviceToken = deviceToken.trim();
		// Only the length is checked, not the characters. The cleaned token must be exactly 64
		// characters long, as in eight pasted groups of eight hex digits.
		if (deviceToken.length() != 64) {
			alert("DeviceToken 格式不对");
			return;
		}
		STUserDefaults.getInstance().setValueForKey("DeviceToken", deviceToken);

		String groupId = groupIdField.getText();
		STUserDefaults.getInstance().setValueForKey("GroupID", groupId);

		String alertText = alertTextArea.getText();
		STUserDefaults.getInstance().setValueForKey("AlertText", alertText);

		String openURLString = openURLField.getText();

		String badgeValue = badgeField.getText();
		String action = actionField.getText();
		// Unparsable badge text such as "" or "abc" falls back to 1.
		Integer badge = 1;
		try {
			badge = Integer.parseInt(badgeValue);
		} catch (Exception e1) {
			badge = 1;
		}

		boolean productionEnvironment = environmentCheckBox.isSelected();
		String environment = "Developer";
		if (productionEnvironment) {
			environment = "Distribution";
		}
		STUserDefaults.getInstance().setValueForKey("Environment", environment);

		// The alert, content-available flag, badge and default sound go into the aps part, and the
		// custom dictionaries below become top-level keys.
		PushNotificationPayload payload = new PushNotificationPayload();
		payload.addAlert(alertText);

		boolean contentAvailable = availableCheckBox.isSelected();
		String availableString = "NotAvailable";
		if (contentAvailable) {
			availableString = "Available";
		}
		STUserDefaults.getInstance().setValueForKey("Available", availableString);
		payload.setContentAvailable(contentAvailable);

		payload.addBadge(badge);
		payload.addSound("default");

		// id and action are added only when non-empty, while o_url is always added, even as an
		// empty string.
		if (groupId != null && groupId.length() > 0) {
			payload.addCustomDictionary("id", groupId);
		}
		if (action != null && action.length() > 0) {
			payload.addCustomDictionary("action", action);
		}
		payload.addCustomDictionary("o_url", openURLString);


		String otherText = otherTextArea.getText();
		// Stored before parsing, so malformed text is still kept for the next launch.
		STUserDefaults.getInstance().setValueForKey("OtherText", otherText);
		if (otherText != null) {
			// Wrapping in braces turns the typed "'key':'value'" into "{'key':'value'}", which
			// org.json accepts with single quotes. Empty input becomes "{}" and adds nothing; each
			// parsed top-level key is copied into the payload.
			otherText = "{" + otherText.trim() + "}";
			try {
				JSONObject object = new JSONObject(otherText);
				for (String key : object.keySet()) {
					payload.addCustomDictionary(key, object.get(key));
				}
				System.out.println(object);
			} catch (Exception e) {
				// A parse error stops the send before any connection is opened.
				alert("其它内容格式不对");
				return;
			}
		}

		PushNotificationManager pushManager = new PushNotificationManager();
		try {
			// The checkbox picks the production or the development server; the certificate path
			// and password are passed to JavaPNS as typed.
			pushManager.initializeConnection(new AppleNotificationServerBasicImpl(certificatePath, certificatePassword,
					productionEnvironment));
		} catch (Exception e) {
			System.out.println(e);
			// The exception is printed and mapped to one of three dialogs, and the send is then
			// abandoned.
			if (e instanceof InvalidKeystoreReferenceException) {
				JOptionPane.showMessageDialog(null, "证书路径错误");
			} else if (e instanceof InvalidKeystorePasswordException
					|| (e.getCause() != null && e.getCause().getCause() instanceof UnrecoverableKeyException)) {
				// JavaPNS wraps a wrong password as a plain KeystoreException on newer JDKs: KeyStore.load's
				// IOException then has an UnrecoverableKeyException as its cause.
				JOptionPane.showMessageDialog(null, "证书密码错误");
			} else {
				JOptionPane.showMessageDialog(null, "连接推送服务器失败");
			}
			return;
		}

		Device device = new BasicDevice();
		// The cleaned 64-character token checked above is the only device detail set.
		device.setToken(deviceToken);
		if (device != null) {
			try {
				// An unsuccessful result and a thrown exception end in the same failure dialog; a
				// successful send shows nothing.
				if (!pushManager.sendNotification(device, payload).isSuccessful()) {
					alert("推送失败");
				}
			} catch (Exception e) {
				System.out.println("Push 发生异常" + e.getMessage());
				alert("推送失败");
			}
		}
		// The connection is stopped whether or not the send worked; errors here are only printed.
		try {
			pushManager.stopConnection();
		} catch (Exception e) {
			System.out.println("StopConneciton 异常" + e.getMessage());
		}
	}

	/**
	 * The dialog is centred on this panel, unlike the connection-error dialogs, which pass null.
	 */
	private void alert(String text) {
		JOptionPane.showMessageDialog(this, text);
	}

	/**
	 * The chooser shows only single .p12 files. The field changes only when a regular file is
	 * reported, and that path is saved to settings only when a push is attempted.
	 */
	private void selectCertificateFile() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("请选择P12文件");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter ff = new FileNameExtensionFilter("仅支持p12类型", "p12");
		fileChooser.setFileFilter(ff);
		fileChooser.showOpenDialog(this);
		if (fileChooser.getSelectedFile() != null && fileChooser.getSelectedFile().isFile()) {
			certificationField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}

}
