/*
 * Shared integer constants: a polling interval and request and result codes for activities.
 */
package com.neusoft.neusoftclient;

public class Constant {
	//轮询时间间隔
	public static final int TRAFFIC_STATS_POLL_INTERVAL = 1;
	
	public static final int ACTIVITY_CA_REQUEST_CODE = 1;
	public static final int ACTIVITY_CA_RESULT_CODE = 2;
	
	public static final int ACTIVITY_RESULT_CODE = 70;
}
