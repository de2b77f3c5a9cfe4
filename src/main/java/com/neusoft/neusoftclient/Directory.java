/*
 * Builds file path strings. Most join the app cache directory with a fixed name, while the SD card
 * paths are fixed absolute strings.
 */
package com.neusoft.neusoftclient;

import android.content.Context;

public class Directory {
	
	public static String getLogFilePath(Context context) {
		 return context.getCacheDir() + "/client.log";
	}
	
	public static String getSDCardLogFilePath(){
		return "/mnt/sdcard/client.log";
	}
	
	public static String getSDCardPath(){
		return "/mnt/sdcard";
	}
	
	/**
	 * fileName gets .ovpn appended, so pass it without an extension: home gives <cache>/home.ovpn.
	 */
	public static String getVpnConfigFilePath(Context context, String fileName){
		return context.getCacheDir() + "/" + fileName + ".ovpn";
	}
	
	public static String getCaCertificateFilePath(Context contxt){
		return contxt.getCacheDir() + "/ca.crt";
	}
	
	public static String getSocketFilePath(Context contxt){
		return contxt.getCacheDir().getAbsolutePath()+"/mgmtsocket";
	}
	
	public static String getRemoteResourceFilePath(Context contxt){
		return contxt.getCacheDir() + "/res.json";
	}
}
