/*
 * Stand-in for the ESP-Touch library's task. It sends "esptouch\n<ssid>\n<bssid>\n<password>" by
 * UDP to port 7001 of the broadcast address of the phone's DHCP info, and collects the answers of
 * switches waiting for setup (their BSSID, sent to port 18266) until the count or a timeout.
 */
package com.iot.tn.esp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static final int PORT_DEVICE = 7001;
    public static final int PORT_LISTEN = 18266;
    private static final long TIMEOUT_MS = 60 * 1000;

    private final String ssid, bssid, password;
    private final Context context;
    private IEsptouchListener listener;
    private volatile boolean cancelled;
    private volatile DatagramSocket socket;

    public EsptouchTask(String ssid, String bssid, String password, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.context = context;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        listener = esptouchListener;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public IEsptouchResult executeForResult() {
        return executeForResults(1).get(0);
    }

    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Never empty: with no answer it holds one failed (or cancelled) result.
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // The SSID, BSSID and password go out as plain UTF-8 text inside each datagram, unlike the
        // ESP-Touch library, which encodes them in the lengths of a long series of UDP packets.
        byte[] data = ("esptouch\n" + ssid + "\n" + bssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try (DatagramSocket s = new DatagramSocket(PORT_LISTEN)) {
            socket = s;
            s.setBroadcast(true);
            s.setSoTimeout(500);
            InetAddress target = getBroadcastAddress();
            byte[] buffer = new byte[256];
            while (!cancelled && results.size() < expectTaskResultCount && System.currentTimeMillis() < end) {
                s.send(new DatagramPacket(data, data.length, target, PORT_DEVICE));
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    s.receive(packet);
                    String deviceBssid = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                    if (seen.contains(deviceBssid)) continue;
                    seen.add(deviceBssid);
                    IEsptouchResult result = new EsptouchResult(true, false, deviceBssid, packet.getAddress());
                    results.add(result);
                    if (listener != null) listener.onEsptouchResultAdded(result);
                } catch (SocketTimeoutException ignored) {
                }
            }
        } catch (IOException e) {
            if (!cancelled) android.util.Log.e("EsptouchTask", "udp", e);
        }
        if (results.isEmpty()) results.add(new EsptouchResult(false, cancelled, null, null));
        return results;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        DatagramSocket s = socket;
        if (s != null) s.close();
    }
}
