package com.prireza.common;

/**
 * Where the store, osgi and solver services are and whom to log in as. Set the fields before the
 * first StoreService.getInstance(); the defaults point at one store on this machine.
 */
public class PrireZaConfig {

	public static boolean storeIsSsl = false;
	public static String storeHost = "localhost";
	/**
	 * Ports are text. The test puts free ports here and calls StoreService.init() again, which
	 * makes the service use them.
	 */
	public static String storePort = "8080";

	public static boolean osgiIsSsl = false;
	public static String osgiHost = "localhost";
	public static String osgiPort = "8080";

	public static boolean solverIsSsl = false;
	public static String solverHost = "localhost";
	public static String solverPort = "8080";

	public static String USER_EMAIL = "user@localhost";
	public static String USER_PASSWORD = "password";
	public static String USER_ID = "";
}
