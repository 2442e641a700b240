/*
 * Resolves this host's IPv4 address on first use and keeps it in a volatile field, which later
 * calls return without looking it up again.
 */
package com.pingan.pafa.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 本机网络地址工具类
 */
public class PNetUtils {

	private static volatile InetAddress localAddress;

	/**
	 * @return 本机IP地址文本,如"10.1.2.3"
	 */
	public static String getLocalHost() {
		return getLocalAddress().getHostAddress();
	}

	/**
	 * 本机地址: 优先InetAddress.getLocalHost(),若为回环地址则取第一个非回环的IPv4网卡地址.
	 * @return 本机地址
	 */
	public static InetAddress getLocalAddress() {
		if (localAddress == null) {
			localAddress = resolveLocalAddress();
		}
		return localAddress;
	}

	private static InetAddress resolveLocalAddress() {
		// candidate is declared outside the try, so a loopback or IPv6 result from getLocalHost
		// can still serve as a fallback further down.
		InetAddress candidate = null;
		try {
			candidate = InetAddress.getLocalHost();
			if (isValid(candidate)) {
				return candidate;
			}
		} catch (Exception e) {
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// Down and loopback interfaces are skipped; the first address that passes isValid,
				// in enumeration order, wins.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (isValid(address)) {
						return address;
					}
				}
			}
		} catch (Exception e) {
		}
		if (candidate != null) {
			return candidate;
		}
		// Reached only when getLocalHost failed and no interface qualified; it ensures callers
		// always receive a non-null address.
		return InetAddress.getLoopbackAddress();
	}

	private static boolean isValid(InetAddress address) {
		return address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isAnyLocalAddress()
				&& !address.isLinkLocalAddress();
	}
}
