package com.lanriria.svarog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's SvConf: reads svarog.properties from the classpath.
 */
public class SvConf {
	private static final Properties props = new Properties();

	static {
		try (InputStream in = SvConf.class.getClassLoader().getResourceAsStream("svarog.properties")) {
			props.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("svarog.properties is missing from the classpath", e);
		}
	}

	public static String getConnString() {
		return props.getProperty("conn.string");
	}

	public static String getDefaultSchema() {
		return props.getProperty("conn.defaultSchema");
	}
}
