/*
 * Holds an IPv4 address with a prefix length derived from a dotted netmask, plus helpers that
 * convert dotted quads to numbers and clear host bits.
 */
package com.neusoft.neusoftclient.util;

public class IPFormat {
	// We custom format instead of using inetAddress
	// because the netmask might be invalid but still passed to us

	public String mIp;
	public int len;

	public IPFormat(String ip, String mask) {
		mIp = ip;
		long netmask = getInt(mask) + 0x100000000L;
		int lenZeros = 0;
		while ((netmask & 0x1) == 0) {
			lenZeros++;
			netmask = netmask >> 1;
		}
		if (netmask != ((0x1ffffffffL) >> lenZeros)) {
			len = 32;
		} else {
			len = 32 - lenZeros;
		}
	}
	
	

	public String toString() {
		return String.format("%s/%d", mIp, len);
	}

	public boolean normalise() {
		boolean changed = true;
		long ip = getInt(mIp);

		long newip = ip & 0xffffffffL << (32 - len);
		if (newip != ip) {
			mIp = String.format("%d.%d.%d.%d", (newip & 0xff000000) >> 24,
					(newip & 0xff0000) >> 16, (newip & 0xff00) >> 8, (newip & 0xff));

		} else {
			changed = false;
		}
		return changed;

	}

	public static long getInt(String ipaddr) {
		String[] ipt = ipaddr.split("\\.");

		long ip = 0;

		ip += Long.parseLong(ipt[0]) << 24;
		ip += Integer.parseInt(ipt[1]) << 16;
		ip += Integer.parseInt(ipt[2]) << 8;
		ip += Integer.parseInt(ipt[3]);

		return ip;
	}

	public long getInt() {
		return getInt(mIp);
	}

}
