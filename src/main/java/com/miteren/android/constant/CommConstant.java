/*
 * Holds shared constants for the app: network ports, size limits for UDP and data packets, a
 * service group name, a product version, a storage name, setting key names, broadcast text, an APK
 * name and cache naming. Every field is public static final and is read directly through the
 * class.
 */
package com.miteren.android.constant;

public class CommConstant {

	// Port
	public static final int DEFAULT_PORT = 8000;
	public static final int UDP_SEARCH_PORT = 10001;
	public static final int TCP_LISTEN_PORT = 10002;
	/**
	 * HttpService uses this port both as the TCP port probed for each host when scanning a subnet
	 * and as the HTTP port for the printer-list request sent to each host that answers.
	 */
	public static final int PRINTER_SCAN_PORT = 8111;
	
	// UDP Package Length
	public final static int MAX_UDP_PACKAGE_LEN = 1024;

	// Max data packet length
	public final static int MAX_DATA_PACKET_LENGTH = 1024;

	// Server info group
	public static final String SERVER_INFO_GROUP = "_miteren._tcp.local.";

	// Product version
	public static final String BS_PRODUCT_VERSION = "V2.1.13";
	
	// Storage name
	public static final String STORAGE_NAME = "MiterenMobilePrint";
	
	// Default setting keys
	public static final String DEFAULT_PAPERSIZE = "DEFAULT_PAPERSIZE";
	/**
	 * Each setting key here has a string value equal to its own field name.
	 */
	public static final String DEFAULT_COPY = "DEFAULT_COPY";
	public static final String DEFAULT_PRINTERLIST = "DEFAULT_PRINTERLIST";
	public static final String DEFAULT_PRINTER = "DEFAULT_PRINTER";
	public static final String DEFAULT_USERNAME = "DEFAULT_USERNAME";
	public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD";
	public static final String DEFAULT_HISTORYCODE = "DEFAULT_HISTORYCODE";
	public static final String DEFAULT_ORIENTATION = "DEFAULT_ORIENTATION";
	public static final String DEFAULT_DUPLEX = "DEFAULT_DUPLEX";
	public static final String DEFAULT_COLOR = "DEFAULT_COLOR";
	public static final String DEFAULT_COLLATE = "DEFAULT_COLLATE";
	
	// Broadcast message
	public static final String BROADCAST_MESSAGE = "Miteren Mobile Printer";
	
	// USER_AUTH
	public static final String USER_AUTH = "USER_AUTH";
	
	// APK name
	public static final String APK_NAME = "androidclient.apk";
	
	// Cache folder
	public static final String CACHE_FOLDER = "miteren";
	
	// Cache html
	public static final String CACHE_HTML_SUFFIX = ".html";
}
