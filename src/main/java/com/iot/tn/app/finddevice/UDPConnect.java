/*
 * Sends short text messages over UDP and listens for UDP replies on the current Wi-Fi network.
 * sendData runs a one-shot AsyncTask that sends the same datagram five times to port 49999. The
 * target is the given IP or, when none is given, the subnet broadcast address worked out from DHCP
 * info. waitToReceved starts one long-running listener on port 8888 that hands each packet's
 * sender address and text to the OnReceved callback on the main thread. doneReceive stops it by
 * setting a flag and closing its socket; the receveTask field is the only shared state.
 */
package com.iot.tn.app.finddevice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UDPConnect {

    private ReceveTask receveTask;
    /**
     * Returns the directed broadcast address, which is the network part with every host bit of the
     * mask set. The loop puts the int's lowest byte first, so the first octet is taken from bits
     * 0-7.
     */
    private InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++){
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    public void sendData(Context context, String ip, String msg){
        System.out.println("Send data:" + msg);
        // msg is encoded with the platform default charset. A null or empty ip means broadcast.
        new SendDataTask(context, ip, msg.getBytes()).execute();
    }

    /**
     * Only the first call on an instance starts a listener. Later calls just log, even after
     * doneReceive, because the field still holds the old task.
     */
    public void waitToReceved(OnReceved listener){
        // start receve data
        if (receveTask == null) {
            System.out.println("UDP: receveTask init");
            receveTask = new ReceveTask(listener);
            // On the pool, not the serial executor, so sends run while this loop listens.
            receveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            System.out.println("UDP: receveTask not null");
        }
    }

    public void doneReceive(){
        // Closing the socket makes a blocked receive() throw, so the loop exits through the catch
        // instead of waiting for another packet.
        if (receveTask != null)receveTask.quit();
    }


    /**
     * Holds the target ip (null or empty means broadcast), the payload bytes, and the Context used
     * for the broadcast lookup.
     */
    private class SendDataTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String ip;
        byte[] data;
        SendDataTask(Context context, String ip, byte[] data){
            this.context = context;
            this.ip = ip;
            this.data = data;
            System.out.println("Sending....");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // try-with-resources closes the socket after the last send or on the first exception,
            // and that exception also drops the remaining repeats.
            try (DatagramSocket socket = new DatagramSocket()) {
                int count = 5;
                while (count > 0){
                    count--;
                    InetAddress ip;
                    if (!TextUtils.isEmpty(this.ip)){
                        System.out.println("sending to ip: " + this.ip);
                        // The target is resolved again on every repeat. getByName accepts a
                        // literal address or a host name.
                        ip = InetAddress.getByName(this.ip);
                    }else{
                        System.out.println("sending to all");
                        ip = getBroadcastAddress(this.context);
                    }
                    // Broadcast is enabled even for a unicast target, so the same socket setup
                    // serves both cases.
                    socket.setBroadcast(true);
                    Log.d("UDP", "Sending...");
                    socket.send(new DatagramPacket(this.data, this.data.length, ip, 49999));
                    Log.d("UDP", "Sent " + Arrays.toString(this.data));
                    // Sleeps after every send, the last one included, so five packets take about
                    // 1.5 s.
                    Thread.sleep(300);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            System.out.println("Finish send data");
        }
    }


    /**
     * Listens on port 8888 until quit() is called. done is set from the caller's thread and read
     * by the loop. s is kept in a field so quit() can close it from outside.
     */
    private class ReceveTask extends AsyncTask<String, String, String> {

        private boolean done = false;
        private OnReceved onReceved;
        private DatagramSocket s = null;

        private ReceveTask(OnReceved onReceved) {
            this.onReceved = onReceved;
        }

        void quit(){
            done = true;
            if (s != null)s.close();
        }
        @Override
        protected String doInBackground(String... arg0) {

            try {

                //Keep a socket open to listen to all the UDP trafic that is destined for this port
                s = new DatagramSocket(8888);

                while (!done) {

                    Log.i("UDP", "Ready to receive broadcast packets!");

                    //Receive a packet
                    byte[] recvBuf = new byte[15000];
                    // A fresh 15000-byte buffer is made for each packet, and longer datagrams are
                    // cut to that size.
                    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                    s.receive(packet);

                    int[] data = new int[packet.getLength()];

                    Log.d("Packet Length", packet.getLength() + "");

                    // Each signed byte is turned into 0-255 so it can serve as a code point; for
                    // example, byte 0xC3 (-61) becomes 195, the character Ã. Every byte maps to
                    // one char, so multi-byte UTF-8 text is not decoded as such.
                    for (int i = 0; i < packet.getLength(); i++) {
                        data[i] = recvBuf[i] & 0xFF;
                    }

                    //Packet received
                    Log.i("UDP", "Packet received from: " + packet.getAddress().getHostAddress());

                    String dataText = new String(data, 0, packet.getLength());


                    Log.i("UDP", "Packet received; data: " + dataText);

                    // The sender address and the text reach onProgressUpdate on the main thread as
                    // values[0] and values[1].
                    publishProgress(packet.getAddress().getHostAddress(), dataText);

                    Log.d("async", "End while...");
                }
                // quit() may have come before the socket existed, so it is closed here too.
                s.close();
            } catch (Exception e) {
                // Reached when quit() closes the socket during receive(), and when binding fails,
                // for example because port 8888 is already in use.
                e.printStackTrace();
                if (s != null)
                    s.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            Log.d("Received", values[0] + ":" + values[1]);

            if (onReceved != null) {
                onReceved.onReceved(values);
            }
        }

        @Override
        public void onPostExecute(String result) {
            Log.d("async", "onPostExecute");
        }
    }

    /**
     * recv[0] is the sender's host address and recv[1] the packet text.
     */
    public interface OnReceved{
        void onReceved(String...recv);
    }

}
