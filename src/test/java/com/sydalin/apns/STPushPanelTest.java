/*
 * Drives the push tab end to end through its Swing components. Each test writes preferences into
 * the shared STUserDefaults singleton, builds a new STPushPanel that reads them, and clicks its
 * push button. It then checks either the message dialog the panel shows or the line the
 * ApnsGatewayStub process prints. The client keystore is made once by keytool and reused. Values
 * set in one step stay in place for the next, so each step changes only the keys it tests.
 */
package com.sydalin.apns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalin.STUserDefaults;
import com.sydalin.log.userinterface.STLogFrameTest;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.Test;

public class STPushPanelTest {
	/**
	 * A device token of 64 hex digits, used both as the saved value and as the hex the gateway is
	 * expected to print.
	 */
	private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	// user.home is target/home (pom.xml), and JavaPNS reaches the stand-in through stubs/hosts.
	private final File home = new File(System.getProperty("user.home"));
	/**
	 * This is the same singleton instance the panel reads, so values set here are what each new
	 * panel sees.
	 */
	private final STUserDefaults defaults = STUserDefaults.getInstance();

	private static Process start(String... command) throws Exception {
		// Resolves the tool to the running JDK's bin directory. Standard error is inherited so
		// that failures show in the test output, while standard output stays piped for the caller
		// to read.
		command[0] = new File(System.getProperty("java.home"), "bin/" + command[0]).getPath();
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** A client keystore with the password "secret", as JavaPNS accepts it. */
	private String keystore() throws Exception {
		// The keystore is generated only when the file is missing, so later calls and tests reuse
		// the same key. keytool must exit with 0.
		File p12 = new File(home, "client.p12");
		if (!p12.exists()) {
			assertEquals(0, start("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "client", "-dname", "CN=Apple Push Test, O=Apple",
					"-ext", "KU=digitalSignature", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret").waitFor());
		}
		return p12.getPath();
	}

	private static void push(STPushPanel panel) {
		// The search is depth-first over the whole panel, and every button labelled 推送 is clicked.
		// Callers run this on the event thread.
		for (JButton button : STLogFrameTest.find(panel, JButton.class, new ArrayList<JButton>())) {
			if (button.getText().equals("推送")) {
				button.doClick();
			}
		}
	}

	/** Pushes from a new panel and answers the message dialog that it shows. */
	private static Object dialogMessage() throws Exception {
		// invokeLater returns at once, so this thread can poll for the dialog instead of waiting
		// for the push to finish.
		SwingUtilities.invokeLater(() -> push(new STPushPanel()));
		while (true) {
			// The loop has no limit of its own; the test's timeout bounds it. It takes the first
			// showing JDialog and the message of the first JOptionPane inside it, then disposes
			// the dialog so the next call does not find it again.
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					Object message = STLogFrameTest.find(window, JOptionPane.class, new ArrayList<JOptionPane>()).get(0).getMessage();
					window.dispose();
					return message;
				}
			}
			Thread.sleep(100);
		}
	}

	@Test(timeout = 30000)
	public void refusedPushesShowTheirDialog() throws Exception {
		// The three checks run in order, each on a new panel. A token of only brackets and a space
		// expects the empty-token message. A wrong password then expects the certificate-password
		// message. The right password with no gateway started by this test expects the
		// connection-failure message.
		defaults.setValueForKey("CertificationPath", keystore());
		defaults.setValueForKey("DeviceToken", "< >");
		assertEquals("DeviceToken 不能为空", dialogMessage());
		defaults.setValueForKey("DeviceToken", TOKEN);
		defaults.setValueForKey("Password", "wrong");
		assertEquals("证书密码错误", dialogMessage());
		defaults.setValueForKey("Password", "secret");
		assertEquals("连接推送服务器失败", dialogMessage());
	}

	/**
	 * The larger timeout covers keytool runs in both processes and the TLS handshake.
	 */
	@Test(timeout = 120000)
	public void pushSendsSavedAndTypedFieldsToTheGateway() throws Exception {
		String p12 = keystore();
		// Launches the gateway as a single-file source program. Its first stdout line is read
		// before pushing, which ensures the server socket is open.
		Process gateway = start("java", "stubs/ApnsGatewayStub.java");
		try {
			BufferedReader gatewayOut = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"));
			assertTrue(gatewayOut.readLine().startsWith("APNs stand-in listening"));
			defaults.setValueForKey("CertificationPath", p12);
			defaults.setValueForKey("Password", "secret");
			// The token is saved wrapped in angle brackets and split by a space. The assertions
			// below expect plain hex both at the gateway and in the saved preferences.
			defaults.setValueForKey("DeviceToken", "<" + TOKEN.substring(0, 8) + " " + TOKEN.substring(8) + ">");
			defaults.setValueForKey("GroupID", "42");
			defaults.setValueForKey("AlertText", "你好");
			// Extra payload pairs are written in single-quoted form; the assertions expect them to
			// appear as top-level payload keys "extra" and "n".
			defaults.setValueForKey("OtherText", "'extra':'x','n':2");
			defaults.setValueForKey("Available", "Available");
			STLogFrameTest.onEDT(() -> {
				STPushPanel panel = new STPushPanel();
				List<JTextField> fields = STLogFrameTest.find(panel, JTextField.class, new ArrayList<JTextField>());
				// Text fields 4, 5 and 6, in the depth-first order of find, are typed into rather
				// than saved. The assertions below read them back as badge, action and o_url.
				fields.get(4).setText("3");
				fields.get(5).setText("open");
				fields.get(6).setText("profile?uid=10");
				push(panel);
				return null;
			});
			// Blocks until the gateway prints the notification line for this push.
			String line = gatewayOut.readLine();
			assertTrue(line, line.startsWith("token=" + TOKEN + " payload="));
			// The payload JSON starts at the first '{' after "payload=".
			JSONObject payload = new JSONObject(line.substring(line.indexOf('{')));
			JSONObject aps = payload.getJSONObject("aps");
			assertEquals("你好", aps.get("alert"));
			assertEquals(3, aps.get("badge"));
			// Nothing here sets sound or content-available, so these values come from the panel
			// itself and from the Available preference.
			assertEquals("default", aps.get("sound"));
			assertEquals(1, aps.get("content-available"));
			assertEquals("42", payload.get("id"));
			assertEquals("open", payload.get("action"));
			assertEquals("profile?uid=10", payload.get("o_url"));
			assertEquals("x", payload.get("extra"));
			assertEquals(2, payload.get("n"));
			Properties saved = new Properties();
			// The panel is expected to persist the preferences as a properties file under the home
			// directory. The token is stored without brackets or spaces, and Environment holds
			// "Developer".
			saved.load(new FileInputStream(new File(home, "STTTLogServer/STPreferences.st")));
			assertEquals(TOKEN, saved.getProperty("DeviceToken"));
			assertEquals("Developer", saved.getProperty("Environment"));
			assertEquals("Available", saved.getProperty("Available"));
			// Replacing 'a' with 'g' leaves characters that are not hex digits, and the test
			// expects the push-failure dialog.
			defaults.setValueForKey("DeviceToken", TOKEN.replace('a', 'g'));
			assertEquals("推送失败", dialogMessage());
		} finally {
			// Destroying and waiting for the process frees its port before the next run.
			gateway.destroy();
			gateway.waitFor();
		}
	}
}
