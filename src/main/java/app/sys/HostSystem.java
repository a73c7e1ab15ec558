package app.sys;

import logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public abstract class HostSystem {
	/**
	 * Setting jalrerio.notarget to any value disables exec and makes the deploy and config
	 * directories default to ".".
	 */
	private static boolean allowExec = (System.getProperty("jalrerio.notarget") == null);
	
	private static final PlatformDriver platform;

	private static final String osName;
	private static final boolean isOsIntent, isLinux;
	
	private static String platformName;

	static {
		System.getProperty("jalrerio.nophone");
		System.getProperty("jalrerio.noplayer");
		// osName is assigned inside this expression so that the next line can read it. It is
		// lowercased so the match ignores case.
		isOsIntent = (osName = System.getProperty("os.name").toLowerCase()).indexOf("intent") != -1;
		isLinux = (osName.indexOf("linux") != -1);
		// Must follow the OS flags, because createPlatform reads isOsIntent and isLinux. Without a
		// driver the values it would give are left out.
		platform = createPlatform();
		platformName = platform != null ? platform.getName() : null;
		boolean defaultAlarmClock = "hc1".equals(platformName);
		boolean defaultFrameSyncBroken = "hc2".equals(platformName);
		
		String classpath = System.getProperty("gnu.classpath.home.url");
		String serial0 = System.getProperty("jalrerio.serial0", platform != null ? platform.getSerial0() : null);
		String serial1 = System.getProperty("jalrerio.serial1", platform != null ? platform.getSerial1() : null);
		String deploy = System.getProperty("jalrerio.deploy", allowExec && platform != null ? platform.getDeployDir() : ".");
		String config = System.getProperty("jalrerio.config", allowExec && platform != null ? platform.getConfigDir() : ".");
	}
	
	/**
	 * The jalrerio.platform property wins. Otherwise hc1 is used on non-Linux systems or when the
	 * OS name contains "intent"; on Linux, mini2440 is used for arm and hc2 for anything else. An
	 * unrecognised value is taken as a class name. Logs the failure and returns null if it cannot
	 * be created.
	 */
	private static PlatformDriver createPlatform() {
		String id = System.getProperty("jalrerio.platform");
		if (id == null) {
			if (isOsIntent || !isLinux) id = "hc1";
			else id = "arm".equals(System.getProperty("os.arch")) ? "mini2440" : "hc2";
		}
		String cls;
		if ("hc1".equals(id)) {
			cls = "com.jalrerio.hc.sys.hc1.HC1Platform";
		} else if ("hc2".equals(id)) {
			cls = "com.jalrerio.hc.sys.hc2.HC2Platform";
		} else if ("mini2440".equals(id)) {
			cls = "com.jalrerio.hc.sys.mini2440.Mini2440Platform";
		} else if ("null".equals(id)) {
			cls = "com.jalrerio.hc.sys.debug.NullPlatform";
		} else {
			cls = id;
		}
		try {
			Class driverClass = Class.forName(cls);
			return (PlatformDriver)driverClass.newInstance();
		} catch (Exception ex) {
			Log.error("Cannot create Platform implementation: " + ex);
			return null;
		}
	}

	/** Returns the socket factory of the current platform driver. */
	public static SocketFactory getSocketFactory() {
		return platform.getSocketFactory();
	}
	
	/**
	 * Returns false when exec is disabled or the command fails to start. Pass null as output to
	 * discard the lines.
	 */
	public static boolean exec(String command, Vector output) {
		if (allowExec) {
			try {
				// Split at white space as Runtime.exec does; the error stream is discarded.
				return readProcessOutput(new ProcessBuilder(command.trim().split("\\s+"))
						.redirectError(ProcessBuilder.Redirect.DISCARD).start(), output);
			} catch (Exception ex) {
				Log.error("Error running '" + command + "': " + ex);
			}
		}
		return false;
	}

	/**
	 * Stdout is read to the end before waitFor and stderr goes nowhere, so a child that fills
	 * either pipe cannot block forever. Returns true only on exit code 0. On interrupt, the flag
	 * is restored and false is returned.
	 */
	private static boolean readProcessOutput(Process p, Vector output) throws IOException{
		BufferedReader ir = null;
		try {
			ir = new BufferedReader(new InputStreamReader( p.getInputStream() ));
			String line;
			while ((line = ir.readLine()) != null) {
				if (output != null) output.addElement(line);
			}
			ir.close();
			ir = null;
			return (p.waitFor() == 0);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} finally {
			if (ir != null) try { ir.close(); } catch (IOException ex) {}
		}
		return false;
	}
}
