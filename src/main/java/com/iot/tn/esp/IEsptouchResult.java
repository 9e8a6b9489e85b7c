/*
 * Result of one Esptouch run: success and cancel flags, plus BSSID and address.
 */
package com.iot.tn.esp;

import java.net.InetAddress;

public interface IEsptouchResult
{
	boolean isSuc();

	boolean isCancelled();

	String getBssid();

	InetAddress getInetAddress();
}
