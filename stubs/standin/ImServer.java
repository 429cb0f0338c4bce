package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calvivio.zndx.ServiceTransaction;

/**
 * Stand-in for the app maker's IM server, reached through the native library "Client"
 * (stubs/client.c hands every native of jni.java to the static methods here). It keeps its own
 * state: who is registered, the one connection of this device and the packets waiting for
 * numbers that are not connected. It answers as the library does, through
 * ServiceTransaction.callBackNetWork / callBackSend (flag 1: a packet from the server, 0: a packet
 * that could not be sent).
 *
 * Packets are "NNNN|field|…"; the service writes and reads the fields in this order:
 * app → server
 *   3000|messageId|fromPhone|groupSend|toPhone|text      IM text
 *   4000|messageId|fromPhone|groupSend|toPhone|parts     IM multimedia, parts joined by [tymx.zndx]
 *   3002|otherId|fromPhone|0|toPhone                     read receipt of toPhone's message otherId
 *   2000|askType|phone                                   online query, askType "op" or "cl"
 * server → app
 *   3001|serial|time|toPhone|messageId|status            acknowledgement of a 3000/4000 (status 3 sent,
 *                                                        0 failed) or a read receipt (status 5)
 *   7000|otherId|fromPhone|time|text                     incoming IM text (otherId: sender's id)
 *   8000|otherId|fromPhone|time|parts                    incoming IM multimedia
 *   2001|phone|askType|online                            online answer, online 1 or 0
 * The server serves the address of the system property "imserver" (host:port); a connection to
 * any other address fails. stop() takes it down, start() brings it back.
 */
public class ImServer {

	private static boolean running = true;
	private static String phone;
	private static boolean connected;
	private static int serial;
	private static final Map<String, String[]> registered = new HashMap<String, String[]>();
	private static final Map<String, List<String>> waiting = new HashMap<String, List<String>>();

	/** YourInit / MyInit: connect and log in with the device's number. */
	public static synchronized int open(String host, int port, String imei, String phoneNumber) {
		phone = phoneNumber == null ? "" : phoneNumber;
		connected = running && (host + ":" + port).equals(System.getProperty("imserver"));
		ServiceTransaction.callBackNetWork(connected ? 1 : 0);
		if (connected) {
			deliverWaiting();
		}
		return connected ? 0 : -1;
	}

	public static synchronized void close() {
		connected = false;
	}

	public static String getString() {
		return phone;
	}

	public static void heartPoint(int time) {
	}

	public static void setPortsLimit(int limit) {
	}

	/** SetNetWork: the phone's network went down (0) or came back. */
	public static synchronized void setNetWork(int state) {
		boolean now = state > 0 && running && phone != null;
		if (now != connected) {
			connected = now;
			ServiceTransaction.callBackNetWork(now ? 1 : 0);
		}
	}

	/** A user of the app registers with a number. */
	public static synchronized void register(String number, String name, String sex) {
		registered.put(number, new String[]{name, sex});
	}

	public static synchronized void start() {
		running = true;
	}

	/** The server goes down and drops the link. */
	public static synchronized void stop() {
		running = false;
		if (connected) {
			connected = false;
			ServiceTransaction.callBackNetWork(0);
		}
	}

	/** Forgets every user and packet, back up and not connected. */
	public static synchronized void reset() {
		running = true;
		connected = false;
		phone = null;
		registered.clear();
		waiting.clear();
	}

	/** MySend: one packet from the app. */
	public static synchronized void send(String packet, int flag) {
		if (!connected) {
			ServiceTransaction.callBackSend(packet, 0);
			return;
		}
		String[] f = packet.split("\\|", 6);
		String time = String.valueOf(System.currentTimeMillis());
		switch (Integer.parseInt(f[0])) {
		case 3000:
		case 4000:
			boolean known = registered.containsKey(f[4]);
			answer("3001|" + (++serial) + "|" + time + "|" + f[4] + "|" + f[1] + "|" + (known ? 3 : 0));
			if (known) {
				deliver(f[4], (f[0].equals("3000") ? "7000|" : "8000|") + f[1] + "|" + f[2] + "|" + time + "|" + f[5]);
			}
			break;
		case 3002:
			deliver(f[4], "3001|" + (++serial) + "|" + time + "|" + f[2] + "|" + f[1] + "|5");
			break;
		case 2000:
			answer("2001|" + f[2] + "|" + f[1] + "|" + (registered.containsKey(f[2]) ? 1 : 0));
			break;
		}
	}

	private static void answer(String packet) {
		ServiceTransaction.callBackSend(packet, 1);
	}

	/** To the connected device when it is the number's, else kept until that number connects. */
	private static void deliver(String number, String packet) {
		if (connected && number.equals(phone)) {
			answer(packet);
		} else {
			List<String> list = waiting.get(number);
			if (list == null) {
				list = new ArrayList<String>();
				waiting.put(number, list);
			}
			list.add(packet);
		}
	}

	private static void deliverWaiting() {
		List<String> list = waiting.remove(phone);
		if (list != null) {
			for (String packet : list) {
				answer(packet);
			}
		}
	}
}
