package com.neusoft.neusoftclient.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the phone's numeric address parsing in VpnService.Builder: the phone's runtime has
 * InetAddress.parseNumericAddress, the JVM does not. Addresses are parsed without any name
 * lookup and handed to the real Builder, which checks and keeps them as on a phone.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	@RealObject
	private VpnService.Builder realObject;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return realObject.addAddress(parseNumericAddress(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return realObject.addRoute(parseNumericAddress(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return realObject.addDnsServer(parseNumericAddress(address));
	}

	private static InetAddress parseNumericAddress(String address) {
		if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
			throw new IllegalArgumentException("Not a numeric address: " + address);
		}
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not a numeric address: " + address, e);
		}
	}
}
