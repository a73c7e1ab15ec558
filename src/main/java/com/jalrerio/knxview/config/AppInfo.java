package com.jalrerio.knxview.config;

/**
 * The program's name, version, build date and copyright, shown in the About dialog.
 */
public final class AppInfo {

	public static final String name = "knxview config";
	public static final String version = "1.0";
	public static final String buildDate = "2026-12-18";
	public static final String copyright = "2026 the knxview config authors";

	private AppInfo() {
	}
}
