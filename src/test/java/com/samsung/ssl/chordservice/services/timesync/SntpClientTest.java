/*
 * Tests SntpClient against a one-shot SNTP server on a loopback UDP socket run by a background
 * thread, and against a socket that never answers. The serving thread reads one 48-byte request
 * and sends back a server packet. That packet's originate time echoes the request's transmit time,
 * and its receive and transmit times carry SERVER_TIME in whole seconds.
 */
package com.samsung.ssl.chordservice.services.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final long SERVER_TIME = 1400000000000L;

    @Test
    public void answerOfAServerOnLoopbackGivesItsTime() throws Exception {
        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort.
        final DatagramSocket server = new DatagramSocket(0, LOOPBACK);
        Thread serving = new Thread() {
            @Override
            public void run() {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    server.receive(request);
                    ByteBuffer answer = ByteBuffer.allocate(48);
                    // In the NTP header, byte 0 holds version 4 in bits 3 to 5 and mode 4 (server)
                    // in the low bits; byte 1 is stratum 2.
                    answer.put(0, (byte) (4 << 3 | 4)).put(1, (byte) 2);
                    // The request's transmit timestamp at offset 40 is copied into the originate
                    // field at offset 24, as a server does so the client can match its answer.
                    answer.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
                    // NTP counts seconds from 1900, so 2208988800 is added to the Unix seconds:
                    // 1400000000 + 2208988800 = 3608988800. That overflows int, but the cast keeps
                    // the same 32 bits the unsigned field needs.
                    long seconds = SERVER_TIME / 1000 + 2208988800L;
                    answer.putInt(32, (int) seconds).putInt(40, (int) seconds);
                    server.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        serving.start();
        SntpClient client = new SntpClient();
        assertTrue(client.requestTime(LOOPBACK, server.getLocalPort(), 2000));
        // Only whole seconds are sent, with zero fractions, so a one-second tolerance is allowed.
        assertEquals(SERVER_TIME, client.getCurrentTime(), 1000);
        serving.join();
        server.close();
    }

    /** TimeSyncer keeps the system clock when no server answers in time. */
    @Test
    public void noAnswerInTimeFails() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, LOOPBACK);
        // Nothing reads from silent, so the 200 ms timeout passes and requestTime must return
        // false.
        assertFalse(new SntpClient().requestTime(LOOPBACK, silent.getLocalPort(), 200));
        silent.close();
    }
}
