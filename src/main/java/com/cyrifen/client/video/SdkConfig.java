/*
 * Holds the module's version string and a debug flag as compile-time constants.
 */
package com.cyrifen.client.video;

public class SdkConfig {
	
	public static final String VERSION = "1.4.8";
	public static final boolean DEBUG = false;
	
}
