/*
 * Stand-in for the ESP-Touch library's result: one device that answered, or a failure.
 */
package com.iot.tn.esp;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {
    private final boolean suc;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress inetAddress;

    EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
        this.suc = suc;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }

    @Override
    public boolean isSuc() {
        return suc;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
