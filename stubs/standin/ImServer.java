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
 *   1100|type|phone|name|sex                             activation: type 1 with the SIM's number, 0 without
 *   1110|phone|email                                     registration of a number
 *   1120|                                                registration info of this device (by its IMEI)
 *   9000|id|1|phone|id|1|phone…                          contact sync, one id|1|phone per number
 *   1200|version                                         version check
 *   5000|phone|text                                      feedback
 *   4500|phone|name|sex|email|head                       my card, head: URL of the uploaded photo or ""
 *   9110|imei|type|content|phone                         friend verification to the user of imei:
 *                                                        type 0 request, 1 agree, 2 refuse
 * server → app
 *   3001|serial|time|toPhone|messageId|status            acknowledgement of a 3000/4000 (status 3 sent,
 *                                                        0 failed) or a read receipt (status 5)
 *   7000|otherId|fromPhone|time|text                     incoming IM text (otherId: sender's id)
 *   8000|otherId|fromPhone|time|parts                    incoming IM multimedia
 *   2001|phone|askType|online                            online answer, online 1 or 0
 *   1101|phone|flag / 1111|phone|flag                    activation / registration answer: flag 1 and
 *                                                        the registered number, or flag 0
 *   9001|id|flag|phone|…                                 sync answer, flag 1 for a registered number
 *   1201|version|time|intro|address                      version answer (settings imserver.version,
 *                                                        imserver.intro, imserver.package)
 *   4501|head / 4502|head                                card stored first / updated
 *   9100|imei|name|sex|head|phone                        friend recommendation: a synced number's user
 *   9110|imei|name|sex|head|phone                        friend request from that user
 *   9201|imei|name|sex|head|phone                        that user and this one are friends
 * The server serves the address of the system property "imserver" (host:port); a connection to
 * any other address fails. stop() takes it down, reset() brings it back.
 */
public class ImServer {

	private static boolean running = true;
	private static String phone;
	private static String imei;
	private static boolean connected;
	private static int serial;
	// number → name, sex, imei, head URL
	private static final Map<String, String[]> registered = new HashMap<String, String[]>();
	public static final List<String> feedback = new ArrayList<String>();
	private static final Map<String, List<String>> waiting = new HashMap<String, List<String>>();

	/** YourInit: connect and log in with the device's number. */
	public static synchronized int open(String host, int port, String deviceImei, String phoneNumber) {
		phone = phoneNumber == null ? "" : phoneNumber;
		imei = deviceImei;
		connected = running && (host + ":" + port).equals(System.getProperty("imserver"));
		ServiceTransaction.callBackNetWork(connected ? 1 : 0);
		if (connected) {
			deliverWaiting();
		}
		return connected ? 0 : -1;
	}

	public static void heartPoint(int time) {
	}

	/** SetNetWork: the phone's network went down (0) or came back. */
	public static synchronized void setNetWork(int state) {
		boolean now = state > 0 && running && phone != null;
		if (now != connected) {
			connected = now;
			ServiceTransaction.callBackNetWork(now ? 1 : 0);
		}
	}

	/** A user of the app registers with a number (from another device: no IMEI of this one). */
	public static synchronized void register(String number, String name, String sex) {
		registered.put(number, new String[]{name, sex, "", ""});
	}

	/** The registration of a number: name, sex, IMEI, head URL; null when not registered. */
	public static synchronized String[] user(String number) {
		return registered.get(number);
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
		feedback.clear();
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
		case 1100:
			if (f[2].length() > 0) {
				registered.put(f[2], new String[]{f[3], f[4], imei, ""});
				phone = f[2];
			} else if (numberOf(imei) != null) {
				registered.get(numberOf(imei))[0] = f[3];
				registered.get(numberOf(imei))[1] = f[4];
			}
			answer("1101|" + registration());
			break;
		case 1110:
			registered.put(f[1], new String[]{"", "", imei, ""});
			phone = f[1];
			answer("1111|" + registration());
			break;
		case 1120:
			answer("1111|" + registration());
			break;
		case 9000:
			StringBuilder sync = new StringBuilder("9001");
			List<String> users = new ArrayList<String>();
			String[] e = packet.split("\\|");
			for (int i = 1; i + 2 < e.length; i += 3) {
				boolean user = registered.containsKey(e[i + 2]);
				sync.append('|').append(e[i]).append('|').append(user ? 1 : 0).append('|').append(e[i + 2]);
				if (user && !e[i + 2].equals(phone)) {
					users.add(e[i + 2]);
				}
			}
			answer(sync.toString());
			for (String user : users) {
				answer("9100|" + card(user));
			}
			break;
		case 1200:
			answer("1201|" + System.getProperty("imserver.version", "") + "|" + time + "|"
					+ System.getProperty("imserver.intro", "") + "|" + System.getProperty("imserver.package", ""));
			break;
		case 5000:
			feedback.add(packet.substring(5));
			break;
		case 4500:
			String[] old = registered.get(f[1]);
			if (old != null) {
				boolean first = old[3].length() == 0;
				registered.put(f[1], new String[]{f[2], f[3], old[2], f[5]});
				answer((first ? "4501|" : "4502|") + f[5]);
			}
			break;
		case 9110:
			String to = numberOf(f[1]);
			if (to != null && registered.containsKey(phone)) {
				if (f[2].equals("0")) {
					deliver(to, "9110|" + card(phone));
				} else if (f[2].equals("1")) {
					deliver(to, "9201|" + card(phone));
					answer("9201|" + card(to));
				}
			}
			break;
		}
	}

	/** "phone|1" when the connected number is registered, else "|0" */
	private static String registration() {
		String number = registered.containsKey(phone) ? phone : numberOf(imei);
		return number == null ? "|0" : number + "|1";
	}

	private static String numberOf(String deviceImei) {
		for (Map.Entry<String, String[]> e : registered.entrySet()) {
			if (e.getValue()[2].length() > 0 && e.getValue()[2].equals(deviceImei)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** imei|name|sex|head|phone of a registered number */
	private static String card(String number) {
		String[] u = registered.get(number);
		return u[2] + "|" + u[0] + "|" + u[1] + "|" + u[3] + "|" + number;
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
