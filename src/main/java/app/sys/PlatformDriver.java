package app.sys;

/**
 * The platform driver that HostSystem loads: the machine's name, serial ports, folders and
 * socket factory.
 */
public interface PlatformDriver {
	String getName();

	String getSerial0();

	String getSerial1();

	String getDeployDir();

	String getConfigDir();

	SocketFactory getSocketFactory();
}
