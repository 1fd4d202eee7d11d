/*
 * Measures how far the local clock is from an NTP server's clock, in milliseconds. syncClock runs
 * queryServers on the application's background executor. queryServers asks each host in turn over
 * UDP until one answers, and computeOffset logs the reply and extracts the offset. The result
 * reaches the caller's callback on the main handler. A static busy flag, set in syncClock and
 * cleared only after the callback has run, stops a second sync from starting while one is in
 * flight.
 */
package com.jalmeno.kokotime_recorder.api;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpUtils;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NtpClient {
	private static final NumberFormat decimalFormat = new DecimalFormat("0.00");
	private static boolean busy = false;
	/**
	 * Returns the clock offset in milliseconds, or 0 when commons-net yields none; apart from
	 * computeDetails, every other step only writes the reply's fields to the debug log.
	 */
	public static long computeOffset(TimeInfo info) {
		NtpV3Packet message = info.getMessage();
		int stratum = message.getStratum();
		String refType = " (Unspecified or Unavailable)";
		if (stratum == 1) {
			refType = " (Primary Reference; e.g., GPS)";
		} else if (stratum > 1) {
			refType = " (Secondary Reference; e.g. via NTP or SNTP)";
		}
		AppUtil.logDebug("NtpGet", " Stratum: " + stratum + refType);

		int version = message.getVersion();
		AppUtil.logDebug("NtpGet", " leap=" + message.getLeapIndicator() + ", version=" + version
				+ ", precision=" + message.getPrecision());

		AppUtil.logDebug("NtpGet", " mode: " + message.getMode() + " ("
				+ message.getModeName() + ")");
		int ppoll = message.getPoll();
		// The poll field is a power-of-two exponent: ppoll 6 logs 64 seconds, and any value of 0
		// or less logs 1 second.
		AppUtil.logDebug("NtpGet", " poll: "
				+ ((ppoll <= 0) ? 1 : (int) Math.pow(2, ppoll)) + " seconds"
				+ " (2 ** " + ppoll + ")");
		double disp = message.getRootDispersionInMillisDouble();
		AppUtil.logDebug("NtpGet",
				" rootdelay=" + decimalFormat.format(message.getRootDelayInMillisDouble())
						+ ", rootdispersion(ms): " + decimalFormat.format(disp));

		int refId = message.getReferenceId();
		// The readable name is chosen by case: an id of 0 gets none, and the local clock address
		// gets LOCAL. Stratum 2 or above gets a reverse DNS lookup unless the address starts with
		// 127.127, falling back to the reference clock text when the host is unknown. Stratum 0 or
		// 1 from version 3 on gets the reference clock text.
		String refAddr = NtpUtils.getHostAddress(refId);
		String refName = null;
		// Look for a readable name for the reference identifier
		if (refId == 0) {
		} else if (refAddr.equals("127.127.1.0")) {
			refName = "LOCAL";
		} else if (stratum >= 2) {
			if (!refAddr.startsWith("127.127")) {
				try {
					InetAddress addr = InetAddress.getByName(refAddr);
					String name = addr.getHostName();
					if (name != null && !name.equals(refAddr))
						refName = name;
				} catch (UnknownHostException e) {
					refName = NtpUtils.getReferenceClock(message);
				}
			}
		} else if (version >= 3 && (stratum == 0 || stratum == 1)) {
			refName = NtpUtils.getReferenceClock(message);
		}

		if (refName != null && refName.length() > 1)
			refAddr += " (" + refName + ")";
		AppUtil.logDebug("NtpGet", " Reference Identifier:\t" + refAddr);

		TimeStamp reftime = message.getReferenceTimeStamp();
		AppUtil.logDebug("NtpGet", " Reference Timestamp:\t" + reftime + "  "
				+ reftime.toDateString());

		TimeStamp orgtime = message.getOriginateTimeStamp();
		AppUtil.logDebug("NtpGet", " Originate Timestamp:\t" + orgtime + "  "
				+ orgtime.toDateString());

		long rcvtime = info.getReturnTime();
		TimeStamp rcvNtpTime = message.getReceiveTimeStamp();
		AppUtil.logDebug("NtpGet", " Receive Timestamp:\t" + rcvNtpTime + "  "
				+ rcvNtpTime.toDateString());

		TimeStamp xmitNtpTime = message.getTransmitTimeStamp();
		AppUtil.logDebug("NtpGet", " Transmit Timestamp:\t" + xmitNtpTime + "  "
				+ xmitNtpTime.toDateString());

		long destTime = rcvtime;
		TimeStamp destNtpTime = TimeStamp.getNtpTime(destTime);
		AppUtil.logDebug("NtpGet", " Destination Timestamp:\t" + destNtpTime + "  "
				+ destNtpTime.toDateString());

		// Must run before getOffset and getDelay, which stay null until the details are computed.
		// With originate 1000, receive 1600, transmit 1610 and arrival 1020 ms, the offset is
		// ((1600-1000)+(1610-1020))/2 = 595 and the delay is (1020-1000)-(1610-1600) = 10.
		info.computeDetails();

		Long offset = info.getOffset();
		Long delay = info.getDelay();

		StringBuilder details = new StringBuilder();
		details.append(" Roundtrip delay(ms)=").append(
				(delay == null ? "N/A" : delay.toString()));
		details.append(", clock offset(ms)=").append(
				(offset == null ? "N/A" : offset.toString()));

		AppUtil.logDebug("NtpGet", details.toString());
		return (offset == null) ? 0 : offset;
	}


	/**
	 * Returns the offset from the first host that answers within the 10-second timeout, and 0 when
	 * the list is empty, the socket cannot be opened or every host fails. An IOException for one
	 * host, such as an unknown name or a timeout, is logged and the next host is tried.
	 */
	static Long queryServers(String[] hosts) {
		Long offset = 0L;
		if (hosts.length == 0) {
			return offset;
		}
		AppUtil.logDebug("NtpGet", "getAction:" + hosts);
		NTPUDPClient client = new NTPUDPClient();

		client.setDefaultTimeout(10000);
		try {
			client.open();
			// Use the first server that answers
			for (String hostname : hosts) {

				try {
					InetAddress addr = InetAddress.getByName(hostname);
					AppUtil.logDebug("NtpGet", "> " + addr.getHostName() + "/"
							+ addr.getHostAddress());
					offset = computeOffset(client.getTime(addr));
					break;
				} catch (IOException ioe) {
					AppUtil.logException(ioe);
				}

			}
		} catch (SocketException e) {
			AppUtil.logException(e);
		}
		client.close();
		return offset;
	}

	public interface OffsetCallback {
		void onOffset(long offset);
	}

	/**
	 * A call made while another sync is running returns at once, and its callback is never
	 * invoked. An empty servers array still delivers an offset of 0 through the callback.
	 */
	public static void syncClock(final String[] servers, final OffsetCallback callback) {
		if (busy) {
			return;
		}
		busy = true;
		KokotimeRecorderApplication.backgroundExecutor.execute(new Runnable() {
			@Override
            public void run() {
				final long offset = queryServers(servers);
		  		MainService.getMainHandler().post(
						new Runnable() {
				  			@Override
                            public void run() {
								callback.onOffset(offset);
								// busy is cleared only after onOffset returns, so a sync started
								// from inside the callback is ignored.
								busy = false;
				  	}
				  });
			  }
		  });
	}

	public static boolean isBusy() {
		return busy;
	}
}
