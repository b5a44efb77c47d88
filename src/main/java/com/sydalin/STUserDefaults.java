/*
 * Keeps string settings in a Properties map that is loaded once from a file under the user's home
 * directory and rewritten in full on every change; one lazily created shared instance is reached
 * through getInstance.
 */
package com.sydalin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * 记录DeviceToken等配置.路径是 用户目录/STTTLogServer/STPreferences.st 文件.
 * 
 */
public class STUserDefaults {
	private static STUserDefaults instance;
	private Properties properties;
	private String filePath;

	/**
	 * Creates the instance on the first call and returns that same one on every later call.
	 */
	public static STUserDefaults getInstance() {
		if (instance == null) {
			synchronized (STUserDefaults.class) {
				if (instance == null) {
					instance = new STUserDefaults();
				}
			}
		}
		return instance;
	}

	/**
	 * 以配置文件的方式来存储，启动时读取已有的配置。
	 */
	public STUserDefaults() {
		properties = new Properties();
		String domain = System.getProperty("user.home");
		if (domain != null) {
			if (!domain.endsWith("/")) {
				domain = domain + "/";
			}
			domain = domain + "STTTLogServer/";
			try {
				File file = new File(domain);
				if (!file.exists()) {
					file.mkdirs();
				}
				filePath = domain + "STPreferences.st";
			} catch (Exception e) {
				filePath = "STPreferences.st";
			}
		} else {
			filePath = "STPreferences.st";
		}
		// A missing or unreadable file, as on a first run, leaves the map empty.
		try (InputStream fi = new BufferedInputStream(new FileInputStream(filePath))) {
			properties.load(fi);
		} catch (Exception e) {
		}
	}

	/**
	 * Each call rewrites the whole file with every stored key plus a timestamped header. Write
	 * failures are ignored, so the value then lives only in memory.
	 */
	public void setValueForKey(String key, String value) {
		properties.setProperty(key, value);
		try (OutputStream fo = new PrintStream(new File(filePath))) {
			properties.store(fo, "ChangeDeviceToken" + System.currentTimeMillis());
		} catch (Exception e) {
		}
	}

	/**
	 * 可能返回为空
	 * 
	 * @param key
	 * @return
	 */
	public String getValueForKey(String key) {
		return properties.getProperty(key);
	}
}
