package com.samsung.ssl.chordservice.services.timesync;

import android.os.SystemClock;

import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A simple SNTP client (RFC 4330). It asks a time server once; from its answer the time runs on
 * with the elapsed realtime clock.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 4;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_LEAP_ALARM = 3;
	private static final int NTP_STRATUM_MAX = 15;

	/**
	 * Timestamps are 64-bit big-endian: seconds since 1900 and a binary fraction of a second.
	 */
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	/** Seconds from 1900-01-01, where NTP time starts, to 1970-01-01. */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long mNtpTime;
	private long mNtpTimeReference;

	/**
	 * Asks the given server for the time.
	 * 
	 * @return true if the server gave a usable time.
	 */
	public boolean requestTime(String host, int timeoutMs) {
		try {
			return requestTime(InetAddress.getByName(host), NTP_PORT, timeoutMs);
		} catch (UnknownHostException e) {
			Logging.Log("Sntp host not found: " + host);
			return false;
		}
	}

	boolean requestTime(InetAddress address, int port, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			byte[] request = new byte[NTP_PACKET_SIZE];
			request[0] = NTP_VERSION << 3 | NTP_MODE_CLIENT;
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(request, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(request, request.length, address, port));

			byte[] answer = new byte[NTP_PACKET_SIZE];
			DatagramPacket response = new DatagramPacket(answer, answer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			// RFC 4330 section 5: a server answer to this request, from a synchronized server
			// (stratum 0 is a kiss-o'-death).
			ByteBuffer bb = ByteBuffer.wrap(answer);
			int leap = (answer[0] >> 6) & 0x3;
			int mode = answer[0] & 0x7;
			int stratum = answer[1] & 0xff;
			if (response.getLength() < NTP_PACKET_SIZE || leap == NTP_LEAP_ALARM
					|| mode != NTP_MODE_SERVER || stratum == 0 || stratum > NTP_STRATUM_MAX
					|| bb.getLong(ORIGINATE_TIME_OFFSET) != ByteBuffer.wrap(request).getLong(TRANSMIT_TIME_OFFSET)
					|| bb.getLong(TRANSMIT_TIME_OFFSET) == 0) {
				Logging.Log("Sntp answer not usable: leap " + leap + ", mode " + mode + ", stratum " + stratum);
				return false;
			}
			long receiveTime = readTimeStamp(answer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(answer, TRANSMIT_TIME_OFFSET);
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
			return true;
		} catch (IOException e) {
			Logging.Log(e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * The server's time now, in ms since 1970; valid after requestTime returned true.
	 */
	public long getCurrentTime() {
		return mNtpTime + SystemClock.elapsedRealtime() - mNtpTimeReference;
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		long seconds = bb.getInt(offset) & 0xffffffffL;
		long fraction = bb.getInt(offset + 4) & 0xffffffffL;
		return (seconds - OFFSET_1900_TO_1970) * 1000 + ((fraction * 1000) >>> 32);
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.putInt(offset, (int) (time / 1000 + OFFSET_1900_TO_1970));
		bb.putInt(offset + 4, (int) (((time % 1000) << 32) / 1000));
	}
}
