/*
 * Runs the client's control loop as a thread that wakes every 100 ms. Each tick it forwards
 * pending keys to the canvas, injects auto-repeat presses, counts down timed status messages,
 * bounces the scrolling banner and, when nothing holds the busy flag, dispatches a finished
 * network response to handleResponse by responseType. Requests follow one path: store their
 * parameters in fields, show a status, then start a fresh NetworkTask with a type code; the reply
 * comes back through static fields such as resultCode, statusText, currentRecord, downloadType and
 * responseReady. Local data lives in RecordStores named with storePrefix: fifty resource slots, a
 * "ress" slot index, the phonebook, inbox, outbox, options and account stores.
 */
package unnamed;

import evrinor.VMSMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainController extends Thread {
	private VMSMidlet midlet;
	private MainCanvas canvas;
	private NetworkTask worker;

	/**
	 * Prepended to every RecordStore name used here except the "file0" store that storeRecord
	 * opens only to measure free space.
	 */
	private String storePrefix = "ds";
	private static String version = AppStrings.version;
	private static String initUrl = "http://wap.vms-portal.example/portal2/portal4/vms/init.php";
	private static String pwdUrl = "http://wap.vms-portal.example/portal2/portal4/vms/getpwd.php";

	public static String baseUrl = "";
	public static String downloadUrl = "";
	/**
	 * Shared by receiveData and receiveCover; it collects the bytes of the block being received
	 * and is reset after each block is written as a record.
	 */
	private static ByteArrayOutputStream receiveBuffer;

	/**
	 * Only gates log; System.out.print calls elsewhere print regardless of it.
	 */
	private static boolean debugEnabled = true;
	/**
	 * Selects which of three bundled sounds playSound opens: 0, 1 or 2.
	 */
	public static byte ringtoneIndex;
	public static byte backgroundMode;
	public static byte theme = 0;
	/**
	 * A value of 1 makes startPushCheck return at once, so no push request is sent while it holds.
	 */
	public static byte clientStatus = 0;
	public static String listType = "";
	/**
	 * Set around record-store work in deleteRecord, deleteMessages, loadResource and loadCover;
	 * run() defers handleResponse and cover downloads while it is true, and deleteRecord,
	 * deleteMessages and loadResource refuse to start.
	 */
	public static boolean busy = false;
	public static int itemCount;
	public static String statusText = "";
	public static String resultCode = "";
	public static String infoText = "";
	public static String serverTime = "";
	public static byte responseType;
	/**
	 * Raised when a finished reply or download is waiting to be processed (receiveData and
	 * receiveCover set it); run() clears it and calls handleResponse once.
	 */
	public static boolean responseReady = false;
	public static boolean pendingFlag = false;
	/**
	 * Set by receiveData when a type "2" item's cover store has no records yet; run() then starts
	 * a worker with type -101 to fetch the cover.
	 */
	public static boolean needCoverDownload = false;

	/**
	 * The dialog or status code last passed to showStatus, with -1 meaning nothing is shown.
	 * handleCommand branches on it to decide what a confirm or cancel key means, and run() scrolls
	 * the banner whenever it is not -1.
	 */
	private int state = -1;
	/**
	 * Number of 100 ms ticks a state-1 message stays up. Since elapsed starts at 0 and is compared
	 * after incrementing, 20 clears it on the twentieth tick, about two seconds; -1 is never
	 * reached, so such a message stays until replaced.
	 */
	private int timeoutTicks = -1;
	private int elapsed = 0;
	private boolean initFailed = false;
	public boolean connected;
	private Timer timer = null;
	public static String requestUrl;
	public static String userName = "";
	public static String password = "";
	public static long progress;
	private String loginNumber;
	private String loginPassword;
	private static int pageIndex = 0;
	/**
	 * Slot chosen by storeRecord; receiveData, receiveCover and the wake confirmation in
	 * handleResponse all work on this same slot afterwards.
	 */
	private static int currentSlot;
	/**
	 * Slot that deleteSlotRecord removes; deleteRecord sets it when deleting by group, otherwise
	 * it must be set before handleCommand confirms state 2.
	 */
	public static int deleteSlot;
	/**
	 * Field-9 id that deleteRecord matches when deleting a whole group.
	 */
	public static int coverId;
	public static byte accessMode;
	/**
	 * Set by handleCommand on cancel; the receive loops check it before storing each byte, clear
	 * it and stop.
	 */
	public static boolean cancelReceive;
	/**
	 * The value 0 asks run() to draw the first screen once; run() then moves it to 1 so it is not
	 * drawn again.
	 */
	public static byte startState = -1;
	private Date nowDate;
	/**
	 * Hours added to the local estimate in getHourOfDay; handleResponse sets it when the server
	 * hour differs by two or more.
	 */
	private long timeOffset = 0L;
	/**
	 * Timer periods in milliseconds for ConnectionCheckTask: index 0 is the normal 180 s cadence,
	 * 1 the fast 20 s cadence, 2 the slow 600 s night cadence.
	 */
	private int[] timerPeriods = { 180000, 20000, 600000 };
	/**
	 * Countdown of fast-scan rounds; handleResponse sets it to maxRounds after a message is sent
	 * and startScan decrements it back to 0.
	 */
	private int scanRounds = 0;
	private int maxRounds = 10;
	private long currentPeriod = timerPeriods[0];
	/**
	 * Initial delays before the first timer run: 5 s for normal and slow scanning, 60 s for fast
	 * scanning.
	 */
	private long[] timerDelays = { 5000L, 60000L };
	/**
	 * Flat list of contact triples: pinyin initial, display name, phone. Contact j occupies
	 * indices 3j, 3j+1 and 3j+2, so every removal deletes three elements at 3j.
	 */
	public Vector contacts = new Vector();
	public int selectedContact;
	public static String recipients;
	public static String messageText;
	/**
	 * Newest message at index 0; handleResponse stops adding at 50 entries.
	 */
	public static Vector inboxMessages;
	public static Vector outboxMessages;
	public static int inboxCount;
	public static int outboxCount;
	/**
	 * Positions in the inbox or outbox that deleteMessages blanks and drops; it is read there but
	 * not cleared.
	 */
	public static Vector deletedIndices = new Vector();
	public static int latestCount;
	public static Vector latestItems = new Vector();
	public static String currentRecord;
	/**
	 * Fifty slots, where "" marks a free one. A used slot holds a "*dt_*"-terminated header: field
	 * 1 is the item type, 3 the byte length, 5 the block tag list, 7 the state flag ("0" hidden
	 * from lists, "1" confirmed, "2" opened), 9 an id shared by grouped items and used to name the
	 * cover store, 11 a sort rank.
	 */
	public static String[] resourceRecords;
	private static int resourceCount;
	/**
	 * Slot numbers as strings, newest first because storeRecord inserts at index 0; it is kept
	 * equal to the records of the "ress" store, which is rewritten after each change.
	 */
	private static Vector resourceIndexList;
	public static Vector filteredList = new Vector();
	public static Vector groupList = new Vector();
	/**
	 * Alternating elements: a one-character block type, then that block's size as a string, so
	 * block n uses indices 2n and 2n+1.
	 */
	private static Vector parsedTags = new Vector();
	public static String coverInfo;
	public static String downloadType;
	public static String wakeId;
	public static String sendTime;
	public static int currentBlock;
	public static int blockCount;
	public static String textContent = "";
	public static Image imageContent;
	public static Image coverImage;
	public static int selectedResource;
	/**
	 * Filled by splitRecord: one string per group of three header fields from a "c" block.
	 */
	public static Vector splitParts = new Vector();
	/**
	 * Auto-repeat: a positive repeatCount is a number of pending down presses, a negative one a
	 * number of pending up presses; run() injects one press per tick.
	 */
	public static boolean keyRepeating = false;
	public static int repeatCount = 0;
	public static byte[] gifContent = null;
	public String voteId;
	public String voteIndex;
	public static Vector searchResults = new Vector();
	public String searchKeyword;
	public String searchType;
	public static Vector serviceList = new Vector();
	public String oldPassword = "";
	public String newPassword = "";
	public String reviewId = "";
	public String reviewType = "";
	public String phonebookData = "";
	private boolean pendingRefresh = false;
	public boolean showDebug = false;

	public MainController(VMSMidlet midlet) {
		this.midlet = midlet;
	}

	public final void setCanvas(MainCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Never returns; each pass is one 100 ms tick, and all tick counts (timeouts, auto-repeat) are
	 * measured in these passes.
	 */
	public final synchronized void run() {
		int scrollDir = 0;
		while (true) {
			try {
				synchronized (this) {
					Thread.sleep(100L);
				}
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}

			// Draws the first screen exactly once after start-up asks for it by setting startState
			// to 0.
			if (startState == 0) {
				startState = 1;
				refreshCanvas((byte) 0);
			}

			// A key other than up or down cancels auto-repeat so stale repeats do not follow it;
			// the pending key is cleared only after the canvas has handled it.
			if (MainCanvas.pendingKey() != 0) {
				if (keyRepeating && MainCanvas.pendingKey() != MainCanvas.KEY_UP
						&& MainCanvas.pendingKey() != MainCanvas.KEY_DOWN) {
					keyRepeating = false;
					repeatCount = 0;
				}
				canvas.handleKey();
				MainCanvas.setPendingKey((byte) 0);
			}

			// Injects one press per tick and moves repeatCount toward zero. Example: repeatCount 3
			// gives down presses on three ticks, each handled by the block above on the next pass,
			// then keyRepeating turns false.
			if (keyRepeating) {
				if (repeatCount > 0) {
					MainCanvas.setPendingKey((byte) MainCanvas.KEY_DOWN);
					--repeatCount;
					if (repeatCount == 0) {
						keyRepeating = false;
					}
				} else if (repeatCount < 0) {
					MainCanvas.setPendingKey((byte) MainCanvas.KEY_UP);
					++repeatCount;
					if (repeatCount == 0) {
						keyRepeating = false;
					}
				}
			}

			// startPushCheck sets pendingRefresh when the canvas is not showing; retrying here
			// each tick runs the check once the canvas is back.
			if (pendingRefresh) {
				pendingRefresh = false;
				startPushCheck();
			}

			// Only state 1 counts down; other states stay until replaced.
			if (state == 1) {
				++elapsed;
				if (elapsed == timeoutTicks) {
					showStatus(-1, "", 0);
				}
			}

			// Bounces the banner 5 px per tick: right until its right edge reaches scrollLimit,
			// then left until the offset reaches 0. scrollDir is local, so the direction resets to
			// rightward only when the thread starts.
			if (state != -1) {
				if (scrollDir == 0) {
					MainCanvas.scrollOffset += 5;
					if (MainCanvas.scrollOffset
							+ MainCanvas.scrollImage.getWidth() >= MainCanvas.scrollLimit) {
						scrollDir = 1;
					}
				} else if (scrollDir != 0) {
					MainCanvas.scrollOffset -= 5;
					if (MainCanvas.scrollOffset <= 0) {
						scrollDir = 0;
					}
				}
				canvas.repaint();
			}

			// The flag stays set while busy, so handling is retried on a later tick instead of
			// running during record-store work.
			if (responseReady && !busy) {
				responseReady = false;
				handleResponse();
			}

			// Fetches a missing cover after its content was received; status 102 is shown until
			// the worker reports back.
			if (needCoverDownload && !busy) {
				needCoverDownload = false;
				showStatus(102, "准备接收信息...", -1);
				// The parsed value is discarded; the call only checks that field 1 of coverInfo,
				// the length receiveCover later relies on, is numeric before a worker starts.
				Long.parseLong(getField(coverInfo, 1));
				worker = new NetworkTask(midlet, this, canvas);
				worker.setXmlType((byte) -101);
				worker.start();
			}
		}
	}

	static void log(String message) {
		if (!debugEnabled) {
			return;
		}
		System.out.println(message);
	}

	// Percent-encodes a query value as UTF-8; CLDC has no URLEncoder.
	static String urlEncode(String value) {
		StringBuffer buf = new StringBuffer();
		try {
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// Java bytes are signed, so the mask turns a UTF-8 byte such as 0xE4 into 228
				// rather than -28 before it is compared or printed.
				int c = bytes[i] & 0xFF;
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
						|| "-_.*".indexOf(c) >= 0) {
					buf.append((char) c);
				} else {
					// Or-ing with 0x100 forces three hex digits so substring(1) keeps a
					// zero-padded pair: byte 0x0A gives "10a", then "0A", so "%0A". A multi-byte
					// character yields one escape per byte.
					buf.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Chooses a polling cadence and (re)creates the Timer running ConnectionCheckTask: fast while
	 * scanRounds is above 0, slow from hour 1 up to hour 7, normal otherwise. A running timer is
	 * replaced only when its period differs from the chosen one; otherwise a push check runs at
	 * once. Example: after a send, scanRounds 10 resets the timer to 20 s and drops to 9; calls at
	 * 9 through 1 each decrement and check; at 0 the 20 s timer is replaced by the normal or slow
	 * one.
	 */
	public final void startScan() {
		if (scanRounds > 0) {
			if (timer == null) {
				timer = new Timer();
				currentPeriod = timerPeriods[1];
				timer.schedule(new ConnectionCheckTask(this), timerDelays[1],
						currentPeriod);
			} else if (scanRounds == maxRounds) {
				timer.cancel();
				timer = new Timer();
				currentPeriod = timerPeriods[1];
				scanRounds -= 1;
				timer.schedule(new ConnectionCheckTask(this), timerDelays[1],
						currentPeriod);
			} else if (scanRounds < maxRounds) {
				scanRounds -= 1;
				startPushCheck();
			}
			System.out.print("快扫描");
		} else if (scanRounds == 0) {
			long hourOfDay;
			// getHourOfDay includes timeOffset, so the night window follows the server's clock
			// once an offset is known.
			if ((hourOfDay = getHourOfDay()) >= 1L && hourOfDay < 7L) {
				if (timer == null) {
					timer = new Timer();
					currentPeriod = timerPeriods[2];
					timer.schedule(new ConnectionCheckTask(this), timerDelays[0],
							currentPeriod);
				} else if (currentPeriod != timerPeriods[1]
						&& currentPeriod != timerPeriods[0]) {
					// The slow timer is already running, so the timer is kept and only an
					// immediate check is made.
					startPushCheck();
				} else {
					timer.cancel();
					timer = new Timer();
					currentPeriod = timerPeriods[2];
					timer.schedule(new ConnectionCheckTask(this), timerDelays[0],
							currentPeriod);
				}
				System.out.print("慢扫描");
			} else {
				if (timer == null) {
					timer = new Timer();
					currentPeriod = timerPeriods[0];
					timer.schedule(new ConnectionCheckTask(this), timerDelays[0],
							currentPeriod);
				} else if (currentPeriod != timerPeriods[1]
						&& currentPeriod != timerPeriods[2]) {
					startPushCheck();
				} else {
					timer.cancel();
					timer = new Timer();
					currentPeriod = timerPeriods[0];
					timer.schedule(new ConnectionCheckTask(this), timerDelays[0],
							currentPeriod);
				}
				System.out.print("正常扫描");
			}
		}
	}

	/**
	 * Starts a push request (worker type 0) unless clientStatus is 1. If neither the canvas nor
	 * its form screen is showing, the request is deferred through pendingRefresh for run() to
	 * retry, except on the list screen, where it is dropped.
	 */
	final void startPushCheck() {
		if (clientStatus == 1) {
			return;
		}
		if (Display.getDisplay(midlet).getCurrent() != canvas
				&& Display.getDisplay(midlet).getCurrent() != canvas.formScreen) {
			pendingRefresh = true;
			if (Display.getDisplay(midlet).getCurrent() == canvas.listScreen) {
				pendingRefresh = false;
			}
			return;
		}
		// Auto-repeat is stopped so injected presses do not continue while the request runs.
		if (keyRepeating) {
			keyRepeating = false;
			repeatCount = 0;
		}
		if (showDebug) {
			showStatus(1, "connecting.....", 20);
		}
		log("......require push");
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 0);
		worker.start();
	}

	/**
	 * Sets the dialog or status state and hands the message to the canvas. Only state 1 restarts
	 * the tick counter; ticks is how many run() ticks pass before it clears, and -1 means it
	 * stays.
	 */
	public final void showStatus(int newState, String message, int ticks) {
		this.state = newState;
		if (this.state == 1) {
			elapsed = 0;
			timeoutTicks = ticks;
		}
		canvas.setStatus(newState, message);
		canvas.repaint();
	}

	/**
	 * Loads account data from "cmtCode": record 1 is the user name, record 2 the password. On
	 * first run it creates both with "00000000"; saveUserInfo later overwrites them with
	 * setRecord, which needs these two records to exist.
	 */
	public final void loadUserInfo() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(storePrefix + "cmtCode",
					true, 1, true)).getNumRecords() < 1) {
				// These default values are plain digits, so the platform-default bytes written
				// here read back the same under the UTF-8 decoding below.
				userName = "00000000";
				store.addRecord(userName.getBytes(), 0, userName.getBytes().length);
				password = "00000000";
				store.addRecord(password.getBytes(), 0, password.getBytes().length);
			} else {
				byte[] userRecord = store.getRecord(1);
				userName = new String(userRecord, "UTF-8");
				byte[] passwordRecord = store.getRecord(2);
				password = new String(passwordRecord, "UTF-8");
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			showStatus(10, "用户信息读取失败,请重新启动", -1);
		}
	}

	/**
	 * Writes the five option bytes into records 1 to 5 in the same order loadOptions reads them.
	 * setRecord needs those ids, which loadOptions creates on first run, to exist; any failure
	 * shows a toast and returns false.
	 */
	private boolean saveOptions() {
		String recordName = "options";
		byte[] b = new byte[1];
		try {
			RecordStore store = RecordStore.openRecordStore(
					storePrefix + recordName, true, 1, false);
			b[0] = clientStatus;
			store.setRecord(1, b, 0, 1);
			b[0] = accessMode;
			store.setRecord(2, b, 0, 1);
			b[0] = backgroundMode;
			store.setRecord(3, b, 0, 1);
			b[0] = theme;
			store.setRecord(4, b, 0, 1);
			b[0] = ringtoneIndex;
			store.setRecord(5, b, 0, 1);
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			showStatus(1, "保存失败!", 20);
			return false;
		}
	}

	/**
	 * Reads the option bytes from records 1 to 5, creating six one-byte records on first run. The
	 * defaults array supplies bytes 0,1,1,1,0,0 in id order, matching the values assigned below.
	 */
	public final void loadOptions() {
		String recordName = "options";
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(
					storePrefix + recordName, true, 1, false)).getNumRecords() < 1) {
				byte[] defaults = { 0, 1, 1, 1, 0, 0 };
				store.addRecord(defaults, 0, 1);
				store.addRecord(defaults, 1, 1);
				store.addRecord(defaults, 2, 1);
				store.addRecord(defaults, 3, 1);
				store.addRecord(defaults, 4, 1);
				store.addRecord(defaults, 5, 1);
				clientStatus = 0;
				accessMode = 1;
				backgroundMode = 1;
				theme = 1;
				ringtoneIndex = 0;
				listType = "0";
			} else {
				clientStatus = store.getRecord(1)[0];
				accessMode = store.getRecord(2)[0];
				backgroundMode = store.getRecord(3)[0];
				theme = store.getRecord(4)[0];
				ringtoneIndex = store.getRecord(5)[0];
				store.getRecord(6);
				listType = "0";
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			showStatus(10, "读取设置失败,请重新启动", -1);
		}
	}

	private void refreshCanvas(byte screenId) {
		canvas.onRefresh(screenId);
		canvas.repaint();
	}

	/**
	 * Rebuilds the in-memory slot table from the fifty slot stores and the slot order from "ress".
	 * Opening with create=true makes an empty store for every unused slot, which is read as "".
	 * Any exception sets initFailed, which makes the login handling show the reinstall message.
	 */
	private void loadResources() {
		try {
			showStatus(100, "初始化本地信息", -1);
			resourceRecords = new String[50];
			resourceCount = 0;
			progress = 0L;
			for (int i = 0; i < 50; i++) {
				String storeName = "res" + i;
				RecordStore store;
				if ((store = RecordStore.openRecordStore(
						storePrefix + storeName, true)).getNumRecords() >= 1) {
					byte[] record = store.getRecord(1);
					resourceRecords[i] = new String(record, "UTF-8");
					resourceCount += 1;
				} else {
					resourceRecords[i] = "";
				}
				store.closeRecordStore();
				// Reaches 98 at the last slot (49 * 100 / 50); the bar is not set to 100 here.
				progress = i * 100 / 50;
				canvas.repaint();
			}
			// Each "ress" record is one slot number as text, read in record-id order so the newest
			// slot comes first.
			resourceIndexList = new Vector();
			RecordStore store;
			if ((store = RecordStore.openRecordStore(
					storePrefix + "ress", true)).getNumRecords() >= 1) {
				for (int i = 1; i <= store.getNumRecords(); i++) {
					byte[] record = store.getRecord(i);
					resourceIndexList.addElement(new String(record, "UTF-8"));
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			initFailed = true;
			showStatus(10, "节目资源读取失败,请重新启动", -1);
		}
	}

	/**
	 * Reads one contact per phonebook record, matching savePhonebook's format of three
	 * "*dt_*"-terminated fields. Example: "X*dt_*name*dt_*555*dt_*" becomes the elements "X",
	 * "name", "555".
	 */
	private void loadPhonebook() {
		showStatus(1, "初始化电话本", -1);
		try {
			RecordStore store;
			int numRecords;
			if ((numRecords = (store = RecordStore.openRecordStore(
					storePrefix + "phonebook", true, 1, true))
					.getNumRecords()) >= 1) {
				contacts.removeAllElements();
				for (int i = 0; i < numRecords; i++) {
					byte[] record = store.getRecord(i + 1);
					String entry = new String(record, "UTF-8");
					// Each pass takes the text before the next marker and drops it plus the five
					// marker characters.
					for (int j = 0; j < 3; j++) {
						int idx = entry.indexOf("*dt_*");
						contacts.addElement(entry.substring(0, idx));
						entry = entry.substring(idx + 5, entry.length());
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			initFailed = true;
			showStatus(10, "读取电话本失败,请重新启动", -1);
		}
	}

	/**
	 * Merges a downloaded phonebook from infoText, which uses the same triple format
	 * requestPhonebookUpload sends; "-1" means there is nothing to merge. In each triple the first
	 * field is skipped, letter holds the second (display name) and name the third (phone). The
	 * merged list is saved and the canvas refreshed.
	 */
	private void updatePhonebook() {
		if (infoText.equals("-1")) {
			return;
		}
		showStatus(100, "正在更新本地电话本", -1);
		progress = 0L;
		String remaining = infoText;
		// With an empty phonebook every entry is inserted directly; the other branch first removes
		// a stored contact with the same phone.
		if (contacts.size() / 3 == 0) {
			int idx = remaining.indexOf("*dt_*");
			while (idx != -1) {
				String part;
				int nameEnd = (part = remaining.substring(idx + 5,
						remaining.length())).indexOf("*dt_*");
				String letter = part.substring(0, nameEnd);
				int nameEnd2 = (part = part.substring(nameEnd + 5,
						part.length())).indexOf("*dt_*");
				String name = part.substring(0, nameEnd2);
				idx = (remaining = part.substring(nameEnd2 + 5, part.length()))
						.indexOf("*dt_*");
				insertContact(letter, name);
				// Percentage of infoText consumed so far. Example: 200 characters with 50 left
				// gives 150 * 100 / 200 = 75.
				progress = (infoText.length() - remaining.length()) * 100 / infoText
						.length();
				canvas.repaint();
			}
		} else {
			int idx = remaining.indexOf("*dt_*");
			while (idx != -1) {
				String part;
				int nameEnd = (part = remaining.substring(idx + 5,
						remaining.length())).indexOf("*dt_*");
				String letter = part.substring(0, nameEnd);
				int nameEnd2 = (part = part.substring(nameEnd + 5,
						part.length())).indexOf("*dt_*");
				String name = part.substring(0, nameEnd2);
				idx = (remaining = part.substring(nameEnd2 + 5, part.length()))
						.indexOf("*dt_*");
				// Matches on the phone element (index 3j+2); the old triple is removed by three
				// deletions at the same index, since each one shifts the rest down.
				int found = -1;
				for (int j = 0; j < contacts.size() / 3; j++) {
					if (name.equals(contacts.elementAt(j * 3 + 2))) {
						found = j;
						break;
					}
				}
				if (found != -1) {
					contacts.removeElementAt(found * 3);
					contacts.removeElementAt(found * 3);
					contacts.removeElementAt(found * 3);
				}
				insertContact(letter, name);
				progress = (infoText.length() - remaining.length()) * 100 / infoText
						.length();
				canvas.repaint();
			}
		}
		savePhonebook();
		canvas.refreshContacts();
	}

	/**
	 * Inserts a contact triple in order. When the list is not empty and the converter's initial
	 * for the name is not "0", the insert position is the first stored contact whose name's GBK
	 * bytes are at or after the new name's first character; otherwise the triple is appended.
	 */
	private void insertContact(String displayName, String phone) {
		PinyinConverter converter = new PinyinConverter();
		if (contacts.size() / 3 != 0
				&& !converter.toPinyin(displayName).substring(0, 1).equals("0")) {
			int insertPos = 0;
			try {
				// Comparison uses signed bytes, so GBK lead bytes (0x81 and above) are negative
				// and sort before ASCII. A one-byte first character that matches an existing lead
				// byte makes nameBytes[1] throw; the catch keeps insertPos at that contact.
				byte[] nameBytes = displayName.substring(0, 1).getBytes("GBK");
				for (insertPos = 0; insertPos < contacts.size() / 3; insertPos++) {
					byte[] existingBytes = String.valueOf(contacts.elementAt(insertPos * 3 + 1))
							.getBytes("GBK");
					if (nameBytes[0] < existingBytes[0]) {
						break;
					}
					if (nameBytes[0] == existingBytes[0]) {
						if (nameBytes[1] <= existingBytes[1]) {
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			contacts.insertElementAt(converter.toPinyin(displayName).substring(
					0, 1), insertPos * 3);
			contacts.insertElementAt(displayName, insertPos * 3 + 1);
			contacts.insertElementAt(phone, insertPos * 3 + 2);
			return;
		}

		// A list with fewer than three elements is replaced by a new Vector, dropping any leftover
		// partial triple before appending.
		if (contacts.size() / 3 == 0) {
			contacts = new Vector();
		}
		contacts.addElement(converter.toPinyin(displayName).substring(0, 1));
		contacts.addElement(displayName);
		contacts.addElement(phone);
	}

	/**
	 * Same placement rule as insertContact, but also saves the phonebook, selects the new entry in
	 * the canvas and clears the wait status shown first.
	 */
	public final void addContact(String displayName, String phone) {
		showStatus(102, "请稍后...", -1);
		PinyinConverter converter = new PinyinConverter();
		if (contacts.size() / 3 != 0
				&& !converter.toPinyin(displayName).substring(0, 1).equals("0")) {
			int insertPos = 0;
			try {
				byte[] nameBytes = displayName.substring(0, 1).getBytes("GBK");
				for (insertPos = 0; insertPos < contacts.size() / 3; insertPos++) {
					byte[] existingBytes = String.valueOf(contacts.elementAt(insertPos * 3 + 1))
							.getBytes("GBK");
					if (nameBytes[0] < existingBytes[0]) {
						break;
					}
					if (nameBytes[0] == existingBytes[0]) {
						if (nameBytes[1] <= existingBytes[1]) {
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			contacts.insertElementAt(converter.toPinyin(displayName).substring(
					0, 1), insertPos * 3);
			contacts.insertElementAt(displayName, insertPos * 3 + 1);
			contacts.insertElementAt(phone, insertPos * 3 + 2);
			canvas.selectContact(insertPos);
			savePhonebook();
			showStatus(-1, "", -1);
			return;
		}

		if (contacts.size() / 3 == 0) {
			contacts = new Vector();
		}
		contacts.addElement(converter.toPinyin(displayName).substring(0, 1));
		contacts.addElement(displayName);
		contacts.addElement(phone);
		savePhonebook();
		canvas.selectContact(0);
		showStatus(-1, "", -1);
	}

	/**
	 * Deletes and recreates the phonebook store, writing one record per contact triple so record
	 * ids run 1..n as loadPhonebook expects. If the write fails, the store may be left with fewer
	 * records than the list.
	 */
	private void savePhonebook() {
		RecordStore store = null;
		byte segmentCount = 0;
		String buffer2 = "";
		try {
			RecordStore.deleteRecordStore(storePrefix + "phonebook");
			store = RecordStore.openRecordStore(storePrefix + "phonebook",
					true, 1, true);
			for (int i = 0; i < contacts.size(); i++) {
				buffer2 = buffer2 + String.valueOf(contacts.elementAt(i));
				buffer2 = buffer2 + "*dt_*";
				segmentCount += 1;
				// A record is written only after three elements, so a trailing incomplete triple
				// is not saved.
				if (segmentCount >= 3) {
					segmentCount = 0;
					store.addRecord(buffer2.getBytes("UTF-8"), 0, buffer2.getBytes("UTF-8").length);
					buffer2 = "";
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
			showStatus(1, "电话本保存失败!", 20);
			ex.printStackTrace();
		}
	}

	/**
	 * Adds data to the end of the slot's header text and rewrites record 1 of its store through
	 * saveRecord; the toast reports whether that write worked.
	 */
	public final void appendResource(int index, String data) {
		StringBuffer buf = new StringBuffer();
		String[] records = resourceRecords;
		records[index] = buf.append(records[index]).append(data).toString();
		showStatus(1, saveRecord(index) ? "添加成功!" : "添加失败!", 20);
	}

	/**
	 * Action 0 logs in, 1 registers, 2 asks for the password; other values do nothing. The number
	 * and password for 0 and 1 are kept separately, and handleResponse case -1 copies them into
	 * userName and password only after a successful start-up.
	 */
	public final void accountRequest(byte action, String number, String pwd) {
		switch (action) {
		case 0:
			loginNumber = number;
			loginPassword = pwd;
			showStatus(102, "正在登录...", -1);
			// Number and password are percent-encoded; the version string is appended as is.
			requestUrl = initUrl + "?type=0&numb=" + urlEncode(number) + "&pwd=" + urlEncode(pwd)
					+ "&vsn=" + version;
			worker = new NetworkTask(midlet, this, canvas);
			worker.setXmlType((byte) -1);
			worker.start();
			return;
		case 1:
			loginNumber = number;
			loginPassword = pwd;
			showStatus(102, "正在注册...", -1);
			requestUrl = initUrl + "?type=1&numb=" + urlEncode(number) + "&pwd=" + urlEncode(pwd)
					+ "&vsn=" + version;
			worker = new NetworkTask(midlet, this, canvas);
			worker.setXmlType((byte) -1);
			worker.start();
			return;
		case 2:
			showStatus(102, "正在取回密码...", -1);
			requestUrl = pwdUrl + "?numb=" + urlEncode(number);
			worker = new NetworkTask(midlet, this, canvas);
			worker.setXmlType((byte) -2);
			worker.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Like the other request methods below, it stores parameters in fields, shows state 0 (which
	 * handleCommand's cancel key answers by closing the worker's connections) and starts a fresh
	 * NetworkTask whose type code selects the request.
	 */
	public final void requestSearch(String keyword, String type) {
		searchKeyword = keyword;
		searchType = type;
		showStatus(0, "正在搜索...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 4);
		worker.start();
	}

	public final void requestServices() {
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 5);
		worker.start();
	}

	public final void requestCancel() {
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 6);
		worker.start();
	}

	public final void requestUserInfo() {
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 7);
		worker.start();
	}

	public final void requestPasswordChange(String newValue, String oldValue) {
		oldPassword = oldValue;
		newPassword = newValue;
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 8);
		worker.start();
	}

	public final void requestPoints() {
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 9);
		worker.start();
	}

	/**
	 * Serializes the contacts in the same "*dt_*"-terminated triple format savePhonebook writes,
	 * but as one string.
	 */
	public final void requestPhonebookUpload() {
		phonebookData = "";
		for (int i = 0; i < contacts.size(); i++) {
			phonebookData = phonebookData + String.valueOf(contacts.elementAt(i));
			phonebookData = phonebookData + "*dt_*";
		}
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 10);
		worker.start();
	}

	public final void requestPhonebookDownload() {
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 11);
		worker.start();
	}

	/**
	 * Types 1, 3 and 4 collect the full records whose field 1 equals the type and whose field 7 is
	 * not "0", in slot-index order (newest first). Type 2 builds one "id*dt_*label*dt_*" entry per
	 * distinct field-9 group instead; other values change nothing.
	 */
	public final void filterByType(byte filterType) {
		switch (filterType) {
		case 1:
			filteredList.removeAllElements();
			for (int i = 0; i < resourceIndexList.size(); i++) {
				int idx = Integer.parseInt(String.valueOf(resourceIndexList.elementAt(i)));
				if (getField(resourceRecords[idx], 1).equals("1")
						&& !getField(resourceRecords[idx], 7).equals("0")) {
					filteredList.addElement(resourceRecords[idx]);
				}
			}
			return;
		case 2:
			// Groups are kept in the order their newest item appears; an id already present skips
			// the record via the labelled continue.
			groupList.removeAllElements();
			outer:
			for (int i = 0; i < resourceIndexList.size(); i++) {
				int idx = Integer.parseInt(String.valueOf(resourceIndexList.elementAt(i)));
				if (getField(resourceRecords[idx], 1).equals("2")
						&& !getField(resourceRecords[idx], 7).equals("0")) {
					int groupId = Integer.parseInt(getField(resourceRecords[idx], 9));
					if (groupList.size() != 0) {
						int k;
						for (k = 0; k < groupList.size(); k++) {
							if (groupId == Integer.parseInt(getField(
									String.valueOf(groupList.elementAt(k)), 1))) {
								continue outer;
							}
						}
						// Reaching this check means no stored group matched, so the test always
						// passes here.
						if (k == groupList.size()) {
							String entry = getField(resourceRecords[idx], 9)
									+ "*dt_*"
									+ getField(resourceRecords[idx], 10) + "*dt_*";
							groupList.addElement(entry);
						}
					} else {
						String entry = getField(resourceRecords[idx], 9)
								+ "*dt_*"
								+ getField(resourceRecords[idx], 10) + "*dt_*";
						groupList.addElement(entry);
					}
				}
			}
			return;
		case 3:
			filteredList.removeAllElements();
			for (int i = 0; i < resourceIndexList.size(); i++) {
				int idx = Integer.parseInt(String.valueOf(resourceIndexList.elementAt(i)));
				if (getField(resourceRecords[idx], 1).equals("3")
						&& !getField(resourceRecords[idx], 7).equals("0")) {
					filteredList.addElement(resourceRecords[idx]);
				}
			}
			return;
		case 4:
			filteredList.removeAllElements();
			for (int i = 0; i < resourceIndexList.size(); i++) {
				int idx = Integer.parseInt(String.valueOf(resourceIndexList.elementAt(i)));
				if (getField(resourceRecords[idx], 1).equals("4")
						&& !getField(resourceRecords[idx], 7).equals("0")) {
					filteredList.addElement(resourceRecords[idx]);
				}
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Collects visible type "2" records of one group, sorted by field 11 ascending with an
	 * insertion sort. Example: ranks 3, 1, 2 in index order give the list 1, 2, 3; on equal ranks
	 * the later-seen record goes first because of the <= test.
	 */
	public final void filterByGroup(int groupId) {
		filteredList.removeAllElements();
		outer: for (int i = 0; i < resourceIndexList.size(); i++) {
			int idx = Integer.parseInt(String.valueOf(resourceIndexList.elementAt(i)));
			if (getField(resourceRecords[idx], 1).equals("2")
					&& Integer.parseInt(getField(resourceRecords[idx], 9)) == groupId
					&& !getField(resourceRecords[idx], 7).equals("0")) {
				int rank = Integer.parseInt(getField(resourceRecords[idx], 11));
				if (filteredList.size() != 0) {
					int k;
					for (k = 0; k < filteredList.size(); k++) {
						if (rank <= Integer.parseInt(getField(
								String.valueOf(filteredList.elementAt(k)), 11))) {
							filteredList.insertElementAt(resourceRecords[idx], k);
							continue outer;
						}
					}
					if (k == filteredList.size()) {
						filteredList.addElement(resourceRecords[idx]);
					}
				} else {
					filteredList.addElement(resourceRecords[idx]);
				}
			}
		}
	}

	// Splits "<type char><block size>;" entries into alternating type / size elements.
	private static void parseTags(String data) {
		// Example: "t120;i4096;" gives "t","120","i","4096"; text after the last ";" is ignored.
		parsedTags.removeAllElements();
		int idx = data.indexOf(";");
		String entry = data;
		while (idx != -1) {
			parsedTags.addElement(entry.substring(0, 1));
			parsedTags.addElement(entry.substring(1, idx));
			entry = entry.substring(idx + 1, entry.length());
			idx = entry.indexOf(";");
		}
	}

	/**
	 * Regroups the first count*3 fields of record into count strings of three fields each.
	 * Example: count 2 on "a*dt_*b*dt_*c*dt_*d*dt_*e*dt_*f*dt_*" gives "a*dt_*b*dt_*c*dt_*" and
	 * "d*dt_*e*dt_*f*dt_*"; missing fields come back from getField as "".
	 */
	private void splitRecord(int count, String record) {
		String buf = "";
		int idx = 1;
		splitParts.removeAllElements();
		for (int i = 0; i < count * 3; i++) {
			buf = buf + getField(record, idx) + "*dt_*";
			if (idx % 3 == 0) {
				splitParts.addElement(buf);
				buf = "";
			}
			idx++;
		}
	}

	// Replaces the fieldIdx-th (1-based) "*dt_*"-delimited field of a record.
	public final String replaceField(String record, int fieldIdx, String newData) {
		// Example: field 2 of "a*dt_*b*dt_*c*dt_*" with "X": the loop copies "a*dt_*", then
		// "X*dt_*" and the text after b's marker, giving "a*dt_*X*dt_*c*dt_*". A record with too
		// few fields throws, and the method then returns "".
		try {
			String result = "";
			int pos = 1;
			String rest = record;
			if (fieldIdx == 1) {
				int idx = rest.indexOf("*dt_*");
				result = newData + rest.substring(idx, rest.length());
			} else {
				for (; pos < fieldIdx; pos++) {
					int idx = rest.indexOf("*dt_*");
					result = result + rest.substring(0, idx) + "*dt_*";
					rest = rest.substring(idx + 5, rest.length());
				}
				result = result + newData + "*dt_*";
				result = result + rest.substring(rest.indexOf("*dt_*") + 5, rest.length());
			}
			return result;
		} catch (Exception ex) {
			log("setTextTag error!!!");
			return "";
		}
	}

	// Returns the fieldIdx-th (1-based) "*dt_*"-delimited field of a record.
	public static String getField(String record, int fieldIdx) {
		// Walks past fieldIdx-1 markers. Example: field 2 of "a*dt_*b*dt_*" is "b"; field 0 gives
		// ""; asking past the last marker throws and returns "", as do null and empty records.
		try {
			if (record.equals("")) {
				return "";
			}
			String result = "";
			String rest = record;
			for (int j = 1; j <= fieldIdx; j++) {
				int idx = rest.indexOf("*dt_*");
				result = rest.substring(0, idx);
				rest = rest.substring(idx + 5, rest.length());
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Same walk as getField but on the six-character "*mark*" separator; handleCommand reads
	 * fields 2 and 3 as a block number and a start position.
	 */
	public static String getMarkField(String record, int fieldIdx) {
		try {
			String result = "";
			String rest = record;
			for (int j = 1; j <= fieldIdx; j++) {
				int idx = rest.indexOf("*mark*");
				result = rest.substring(0, idx);
				rest = rest.substring(idx + 6, rest.length());
			}
			return result;
		} catch (Exception ex) {
			return "";
		}
	}

	// Hour of day in UTC+8, shifted by the offset learned from the server.
	public final long getHourOfDay() {
		nowDate = new Date();
		// Epoch milliseconds modulo one day, divided by one hour, give the UTC hour. Example:
		// 20:00 UTC gives 20 + 8 = 28, wrapped to 4; an offset of -6 then gives -2, wrapped to 22.
		long hourOfDay = nowDate.getTime() % 86400000L / 3600000L + 8L;
		if (hourOfDay >= 24L) {
			hourOfDay -= 24L;
		}
		if (timeOffset != 0L) {
			if ((hourOfDay += timeOffset) >= 24L) {
				hourOfDay -= 24L;
			} else if (hourOfDay < 0L) {
				hourOfDay += 24L;
			}
			log("检测到时间偏移........" + timeOffset);
		}
		return hourOfDay;
	}

	/**
	 * Returns -1 while busy, 1 on success and 0 on failure. Type 0 removes only deleteSlot; any
	 * other type removes every slot whose field 9 equals coverId.
	 */
	private int deleteRecord(byte type) {
		if (busy) {
			return -1;
		}
		showStatus(102, "请稍后...", -1);
		busy = true;
		if (type == 0) {
			if (deleteSlotRecord()) {
				busy = false;
				return 1;
			}
			busy = false;
			return 0;
		}
		// A cleared slot is "" and yields id -1, so it can never match coverId again during this
		// loop.
		for (int i = 0; i < 50; i++) {
			int id = -1;
			String idStr;
			if ((idStr = getField(resourceRecords[i], 9)).length() != 0) {
				id = Integer.parseInt(idStr);
			}
			if (id == coverId) {
				deleteSlot = i;
				if (!deleteSlotRecord()) {
					busy = false;
					return 0;
				}
			}
		}
		busy = false;
		return 1;
	}

	/**
	 * Fields 9 and 1 are read before the slot is cleared. It then deletes the slot store, rewrites
	 * "ress" without that slot and, for type 2 items, deletes the shared cover store once no
	 * remaining slot carries the same field-9 id. Returns false at the first failing phase, with
	 * earlier phases already applied.
	 */
	private boolean deleteSlotRecord() {
		RecordStore store = null;
		int entryId = Integer.parseInt(getField(resourceRecords[deleteSlot], 9));
		int itemType = Integer.parseInt(getField(resourceRecords[deleteSlot], 1));
		try {
			resourceRecords[deleteSlot] = "";
			resourceCount -= 1;
			RecordStore.deleteRecordStore(storePrefix + "res" + deleteSlot);
		} catch (Exception ex) {
			return false;
		}
		try {
			// "ress" is deleted and rebuilt from the list so its record ids stay contiguous and in
			// list order.
			resourceIndexList.removeElement(String.valueOf(deleteSlot));
			RecordStore.deleteRecordStore(storePrefix + "ress");
			store = RecordStore.openRecordStore(storePrefix + "ress", true);
			for (int i = 0; i < resourceIndexList.size(); i++) {
				byte[] data = String.valueOf(resourceIndexList.elementAt(i)).getBytes("UTF-8");
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
			return false;
		}
		try {
			if (itemType == 2) {
				coverId = entryId;
				int i = 0;
				while (i < 50) {
					int id = -1;
					String idStr;
					if ((idStr = getField(resourceRecords[i], 9)).length() != 0) {
						id = Integer.parseInt(idStr);
					}
					if (id == entryId) {
						break;
					}
					i += 1;
				}
				if (i == 50) {
					RecordStore.deleteRecordStore(
							storePrefix + "cover" + entryId);
				}
				return true;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Finds the first free slot for currentRecord, writes its header as record 1 of that slot's
	 * store, puts the slot at the front of the index and rewrites "ress". Refuses when fifty slots
	 * are used or the free space reported for "file0" is below the length in field 3. currentSlot
	 * keeps the chosen slot for receiveData.
	 */
	public final boolean storeRecord() {
		RecordStore store = null;
		try {
			if (resourceCount >= 50) {
				showStatus(1, "nums_record:" + resourceCount
						+ "-空间不足,请清理收件箱!", 20);
				return false;
			}
			RecordStore space = RecordStore.openRecordStore("file0", true);
			int available = space.getSizeAvailable();
			space.closeRecordStore();
			if (available < Integer.parseInt(getField(currentRecord, 3))) {
				showStatus(1, "need:" + getField(currentRecord, 3)
						+ "-空间不足,请清理收件箱!", 20);
				return false;
			}
			// The slot number is appended as the header's last field; for type "4" an extra
			// literal field goes before it.
			for (int i = 0; i < 50; i++) {
				if (resourceRecords[i].equals("")) {
					currentSlot = i;
					store = RecordStore.openRecordStore(
							storePrefix + "res" + currentSlot, true);
					String record;
					if (downloadType.equals("4")) {
						record = currentRecord + "无*dt_*" + currentSlot
								+ "*dt_*";
					} else {
						record = currentRecord + currentSlot + "*dt_*";
					}
					byte[] recordBytes = record.getBytes("UTF-8");
					store.addRecord(recordBytes, 0, recordBytes.length);
					resourceIndexList.insertElementAt(
							String.valueOf(currentSlot), 0);
					resourceRecords[i] = record;
					resourceCount += 1;
					store.closeRecordStore();
					store = null;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				store.closeRecordStore();
				RecordStore.deleteRecordStore(
						storePrefix + "res" + currentSlot);
			} catch (Exception ex3) {
			}
			showStatus(1, "存储异常,请清空收件箱!", 20);
			return false;
		}
		try {
			// Rebuilding "ress" after the slot write keeps the stored order equal to
			// resourceIndexList.
			RecordStore.deleteRecordStore(storePrefix + "ress");
			store = RecordStore.openRecordStore(storePrefix + "ress", true);
			for (int i = 0; i < resourceIndexList.size(); i++) {
				byte[] data = String.valueOf(resourceIndexList.elementAt(i))
						.getBytes("UTF-8");
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception ex3) {
			}
			showStatus(1, "存储异常,请清空收件箱!", 20);
			return false;
		}
	}

	/**
	 * Reads the content stream into the slot store storeRecord prepared, after the header record,
	 * so block n becomes record n+2. A block ends when its byte count reaches a multiple of its
	 * tag size or when all length bytes are in. Example: tags "t100;i300;" and length 400 give a
	 * 100-byte record 2 and a 300-byte record 3.
	 */
	public final void receiveData() {
		RecordStore store = null;
		try {
			progress = 0L;
			showStatus(100, "接收信息中...", -1);
			store = RecordStore.openRecordStore(storePrefix + "res"
					+ currentSlot, true);
			int count = 0;
			long length = Integer.parseInt(getField(
					resourceRecords[currentSlot], 3));
			receiveBuffer = new ByteArrayOutputStream();
			parseTags(getField(resourceRecords[currentSlot], 5));
			int blockIndex = 0;
			int blockBytes = 0;
			int b;
			// The cancel check runs only when a byte arrives, so a stalled stream is not
			// interrupted here.
			while ((b = worker.inputStream.read()) != -1) {
				if (cancelReceive) {
					showStatus(-1, "", -1);
					cancelReceive = false;
					throw new IOException("cancelled");
				}
				count += 1;
				blockBytes += 1;
				receiveBuffer.write(b);
				if (count % 1024 == 0) {
					progress = count * 100 / length;
					canvas.repaint();
				}
				// Example: with block size 100, bytes 1 to 99 continue; byte 100 writes the buffer
				// as a record and moves to the next tag pair.
				if (blockBytes % Integer.parseInt(String
						.valueOf(parsedTags.elementAt((blockIndex << 1) + 1))) != 0
						&& count != length) {
					continue;
				}
				log("z:" + blockBytes);
				store.addRecord(receiveBuffer.toByteArray(), 0, receiveBuffer
						.toByteArray().length);
				receiveBuffer.reset();
				blockIndex += 1;
				blockBytes = 0;
			}
			// Success only if exactly length bytes came; a short stream is turned into an
			// exception so the catch removes the partial slot.
			if (count == length) {
				progress = 100L;
				canvas.repaint();
				receiveBuffer.close();
				receiveBuffer = null;
				store.closeRecordStore();
				store = null;
				// A type "2" item with its cover already stored goes straight to confirmation;
				// otherwise run() fetches the cover before confirming.
				if (downloadType.equals("2")) {
					String coverId = getField(resourceRecords[currentSlot], 9);
					if ((store = RecordStore.openRecordStore(storePrefix
							+ "cover" + coverId, true)).getNumRecords() >= 1) {
						responseReady = true;
					} else {
						needCoverDownload = true;
					}
					store.closeRecordStore();
					store = null;
					return;
				}
				responseReady = true;
			} else {
				throw new IOException("received " + count + " of " + length);
			}
		} catch (Exception ex) {
			// 接收中断时不再显示接收进度, 取消时状态已清除
			if (state == 100) {
				showStatus(1, "信息接收失败!", 20);
			}
			// Undoes storeRecord: deletes the slot store, frees the slot and removes index entry
			// 0, which storeRecord inserted, before rewriting "ress".
			try {
				if (store != null) {
					store.closeRecordStore();
				}
				RecordStore.deleteRecordStore(storePrefix + "res"
						+ currentSlot);
				resourceRecords[currentSlot] = "";
				resourceCount -= 1;
				RecordStore.deleteRecordStore(storePrefix + "ress");
				RecordStore store1 = RecordStore.openRecordStore(
						storePrefix + "ress", true);
				resourceIndexList.removeElementAt(0);
				for (int i = 0; i < resourceIndexList.size(); i++) {
					byte[] data = String.valueOf(resourceIndexList.elementAt(i))
							.getBytes("UTF-8");
					store1.addRecord(data, 0, data.length);
				}
				store1.closeRecordStore();
			} catch (Exception ex2) {
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Downloads a cover image into the store named by the slot's field 9, using coverInfo field 1
	 * as its byte length. The whole image is kept in memory and written as one record when the
	 * count reaches length, the record loadCover reads. A cancel closes the store and returns.
	 */
	public final void receiveCover() {
		RecordStore store = null;
		try {
			progress = 0L;
			showStatus(100, "接收信息中...", -1);
			String coverId = getField(resourceRecords[currentSlot], 9);
			store = RecordStore.openRecordStore(storePrefix + "cover"
					+ coverId, true);
			int count = 0;
			long length = Integer.parseInt(getField(coverInfo, 1));
			receiveBuffer = new ByteArrayOutputStream();
			int b;
			while ((b = worker.inputStream.read()) != -1) {
				if (cancelReceive) {
					showStatus(-1, "", -1);
					cancelReceive = false;
					store.closeRecordStore();
					return;
				}
				count += 1;
				receiveBuffer.write(b);
				if (count % 1024 == 0) {
					progress = count * 100 / length;
					canvas.repaint();
				}
				// Written once at the exact length; bytes past that stay in the buffer and make
				// the final check fail.
				if (count == length) {
					store.addRecord(receiveBuffer.toByteArray(), 0,
							receiveBuffer.toByteArray().length);
					receiveBuffer.reset();
				}
			}
			if (count == length) {
				progress = 100L;
				canvas.repaint();
				receiveBuffer.close();
				receiveBuffer = null;
				store.closeRecordStore();
				store = null;
				responseReady = true;
			} else {
				throw new IOException("received " + count + " of " + length);
			}
		} catch (Exception ex) {
			showStatus(1, "信息接收失败!", 20);
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Overwrites record 1, the header, of the slot's store; content records 2 and up are
	 * untouched.
	 */
	private boolean saveRecord(int slotIndex) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					storePrefix + "res" + slotIndex, true);
			byte[] data = resourceRecords[slotIndex].getBytes("UTF-8");
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			store = null;
			return true;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
			return false;
		}
	}

	/**
	 * Opens block blockIndex of a stored item: the tag at index 2*blockIndex picks the decoding
	 * and the content is record blockIndex+2, after the header. Returns the tag ("t", "i", "g" or
	 * "c") or "" when busy or on failure, and marks the item opened by setting field 7 to "2".
	 */
	public final String loadResource(int resourceIndex, int blockIndex) {
		if (busy) {
			showStatus(1, "请稍后再试", 10);
			return "";
		}
		if (keyRepeating) {
			keyRepeating = false;
			repeatCount = 0;
		}
		busy = true;
		showStatus(0, "请稍后...", -1);
		RecordStore store = null;
		String result = "";
		try {
			parseTags(getField(resourceRecords[resourceIndex], 5));
			// Cleared first so only the field of the chosen block type is non-null afterwards.
			textContent = null;
			imageContent = null;
			gifContent = null;
			String tagType = String.valueOf(parsedTags.elementAt(blockIndex << 1));
			// The header record is not a block, so blockCount is the number of records minus one.
			blockCount = (store = RecordStore.openRecordStore(
					storePrefix + "res" + resourceIndex, true, 1, true))
					.getNumRecords() - 1;
			currentBlock = blockIndex;
			if (tagType.equals("t")) {
				byte[] textData = store.getRecord(currentBlock + 2);
				textContent = new String(textData, "UTF-8");
				result = "t";
			} else if (tagType.equals("i")) {
				byte[] imgData;
				imageContent = Image.createImage(imgData = store
						.getRecord(currentBlock + 2), 0, imgData.length);
				result = "i";
			} else if (tagType.equals("g")) {
				gifContent = store.getRecord(currentBlock + 2);
				result = "g";
			}
			// A "c" block is regrouped by splitRecord, using the header's field 9 as the number of
			// three-field groups.
			if (tagType.equals("c")) {
				byte[] recordData = store.getRecord(currentBlock + 2);
				splitRecord(Integer.parseInt(getField(
						resourceRecords[resourceIndex], 9)), new String(
						recordData, "UTF-8"));
				result = "c";
			}
			store.closeRecordStore();
			store = null;
			String record = resourceRecords[resourceIndex];
			// The header is rewritten only when the flag actually changes.
			if (!getField(record, 7).equals("2")) {
				resourceRecords[resourceIndex] = replaceField(record, 7, "2");
				saveRecord(resourceIndex);
			}
			showStatus(-1, "", -1);
			System.gc();
		} catch (Exception ex) {
			showStatus(-1, "", -1);
			refreshCanvas((byte) 2);
			ex.printStackTrace();
			showStatus(1, "打开异常1", 10);
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
				showStatus(1, "打开异常2", 10);
			}
			busy = false;
			return "";
		}
		busy = false;
		return result;
	}

	/**
	 * Decodes record 1 of the cover store into coverImage; an empty store returns false. busy is
	 * held while reading.
	 */
	public final boolean loadCover(int coverId) {
		RecordStore store = null;
		try {
			busy = true;
			if ((store = RecordStore.openRecordStore(
					storePrefix + "cover" + coverId, true, 1, true))
					.getNumRecords() >= 1) {
				byte[] imgData;
				coverImage = Image.createImage(imgData = store.getRecord(1), 0,
						imgData.length);
				store.closeRecordStore();
				store = null;
				busy = false;
				return true;
			}
			store.closeRecordStore();
			store = null;
			busy = false;
			return false;
		} catch (Exception ex) {
			// A store whose image fails to decode is deleted, so the next check finds it empty and
			// the cover can be fetched again.
			try {
				canvas.coverLoaded = false;
				store.closeRecordStore();
				RecordStore.deleteRecordStore(
						storePrefix + "cover" + coverId);
			} catch (Exception ex2) {
			}
			busy = false;
			return false;
		}
	}

	/**
	 * Action 0 confirms and action 1 cancels the dialog identified by state. Confirm cases that
	 * end in break (states 3 and 4) fall out of the switch to the exit prompt at the end of the
	 * action 0 branch.
	 */
	public final void handleCommand(byte action) {
		if (action == 0) {
			switch (state) {
			case 2: {
				// Screen 12 deletes every item of the group given by coverId; other screens delete
				// only deleteSlot.
				if (MainCanvas.screenId == 12) {
					int result;
					if ((result = deleteRecord((byte) 1)) == 1) {
						showStatus(1, "删除成功", 10);
						canvas.refreshItems();
						return;
					}
					if (result == 0) {
						showStatus(1, "删除失败", 10);
						return;
					}
					if (result == -1) {
						showStatus(1, "系统忙,请稍后尝试!", 10);
					}
					return;
				}
				int result;
				if ((result = deleteRecord((byte) 0)) == 1) {
					showStatus(1, "删除成功", 10);
					canvas.refreshItems();
					return;
				}
				if (result == 0) {
					showStatus(1, "删除失败", 10);
					return;
				}
				if (result == -1) {
					showStatus(1, "系统忙,请稍后尝试!", 10);
				}
				return;
			}
			// Opens downloadUrl through the platform and exits; if exitApp returns or either call
			// throws, the break leads to the exit prompt.
			case 3:
				try {
					midlet.platformRequest(downloadUrl);
					midlet.exitApp();
				} catch (Exception ex) {
				}
				break;
			case 4:
				break;
			case 5:
				canvas.clearCompose();
				// Keeps the unsent draft at the top of the outbox (sent flag "0") and saves it.
				addSentRecord();
				saveMessages((byte) 1);
				refreshCanvas(MainCanvas.defaultScreen);
				showStatus(-1, "", -1);
				return;
			case 6: {
				showStatus(-1, "", -1);
				addSentRecord();
				// The outbox entry is added before sending; handleResponse case 2 marks entry 0 as
				// sent and stamps sendTime.
				showStatus(0, "信息发送中...", -1);
				worker = new NetworkTask(midlet, this, canvas);
				worker.setXmlType((byte) 2);
				worker.start();
				return;
			}
			case 7: {
				int result;
				if ((result = deleteMessages()) == 1) {
					canvas.refreshList();
					showStatus(-1, "", -1);
					return;
				}
				if (result == 0) {
					showStatus(1, "删除失败!", 10);
					return;
				}
				if (result == -1) {
					showStatus(1, "系统忙,请稍后尝试..", 10);
				}
				return;
			}
			case 8:
				return;
			case 9:
				new BackgroundTask(this).start();
				return;
			case 10:
				midlet.exitApp();
				return;
			case 11:
				contacts.removeElementAt(selectedContact * 3);
				contacts.removeElementAt(selectedContact * 3);
				contacts.removeElementAt(selectedContact * 3);
				savePhonebook();
				canvas.refreshPhonebook();
				refreshCanvas((byte) 7);
				showStatus(-1, "", -1);
				return;
			case 12: {
				// A bookmark in the slot, read with getMarkField: field 2 is the block to open,
				// field 3 the start position.
				int block = Integer.parseInt(getMarkField(
						resourceRecords[selectedResource], 2));
				int start = Integer.parseInt(getMarkField(
						resourceRecords[selectedResource], 3));
				log("block:" + block);
				log("start:" + start);
				canvas.showBlock(block, start);
				return;
			}
			case 13:
				midlet.exitApp();
				return;
			default:
				return;
			}
			// Reached only from break cases; shows state 13, whose confirm exits the client.
			canvas.hideNotify();
			showStatus(13, "退出客户端!", -1);
			return;
		} else if (action == 1) {
			switch (state) {
			// Cancels a running request: cancelReceive stops the receive loops at their next byte
			// and closeConnections ends the worker's connection.
			case 0:
			case 101:
				showStatus(-1, "", -1);
				cancelReceive = true;
				worker.closeConnections();
				return;
			case 2:
				showStatus(-1, "", -1);
				return;
			case 3:
				midlet.exitApp();
				return;
			case 4:
				showStatus(-1, "", -1);
				return;
			// No return here, so case 5 also runs the case 13 status clear.
			case 5:
				canvas.clearCompose();
				refreshCanvas(MainCanvas.defaultScreen);
			case 13:
				showStatus(-1, "", -1);
				return;
			case 6:
				showStatus(-1, "", -1);
				return;
			case 7:
				showStatus(-1, "", -1);
				return;
			case 8:
				return;
			case 9:
				showStatus(-1, "", -1);
				return;
			case 11:
				showStatus(-1, "", -1);
				return;
			case 12:
				canvas.showBlock(0, 0);
				return;
			default:
				return;
			}
		}
	}

	public final void saveSettings() {
		if (saveOptions()) {
			showStatus(1, "保存成功!", 10);
		}
	}

	/**
	 * Opens the save-draft (state 5) or send (state 6) prompt that handleCommand then answers.
	 */
	public final void confirmAction(byte confirmType) {
		switch (confirmType) {
		case 0:
			showStatus(5, "未发送的信息是否保存?", -1);
			return;
		case 1:
			showStatus(6, "发送信息?", -1);
			break;
		default:
			break;
		}
	}

	public final void requestOrder() {
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 3);
		worker.start();
	}

	public final void requestVote(String id, String index) {
		voteId = id;
		voteIndex = index;
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 13);
		worker.start();
	}

	public final void requestReview(String id, String type) {
		reviewId = id;
		reviewType = type;
		showStatus(0, "请稍后...", -1);
		worker = new NetworkTask(midlet, this, canvas);
		worker.setXmlType((byte) 12);
		worker.start();
	}

	/**
	 * Returns -1 while busy, 1 on success, 0 on failure. Screens 5 and 6 mean inbox and outbox,
	 * screen 9 uses the canvas tab; marked positions are blanked and the rest re-added in order.
	 * Example: four messages with positions 1 and 3 marked leave the old 0 and 2. On any other
	 * screen nothing changes and 1 is returned.
	 */
	private int deleteMessages() {
		if (busy) {
			return -1;
		}
		busy = true;
		try {
			int boxType = -1;
			if (MainCanvas.screenId == 5) {
				boxType = 0;
			} else if (MainCanvas.screenId == 6) {
				boxType = 1;
			} else if (MainCanvas.screenId == 9) {
				boxType = canvas.activeTab;
			}
			if (boxType == 0) {
				String[] buffer = new String[inboxMessages.size()];
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = String.valueOf(inboxMessages.elementAt(i));
				}
				inboxMessages.removeAllElements();
				// An out-of-range position throws and the method returns 0 after the box has been
				// emptied by removeAllElements.
				for (int i = 0; i < deletedIndices.size(); i++) {
					buffer[Integer.parseInt(String.valueOf(deletedIndices
							.elementAt(i)))] = "";
				}
				for (int i = 0; i < buffer.length; i++) {
					if (!buffer[i].equals("")) {
						inboxMessages.addElement(buffer[i]);
					}
				}
				inboxCount = inboxMessages.size();
				saveMessages((byte) 0);
			} else if (boxType == 1) {
				String[] buffer = new String[outboxMessages.size()];
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = String.valueOf(outboxMessages.elementAt(i));
				}
				outboxMessages.removeAllElements();
				for (int i = 0; i < deletedIndices.size(); i++) {
					buffer[Integer.parseInt(String.valueOf(deletedIndices
							.elementAt(i)))] = "";
				}
				for (int i = 0; i < buffer.length; i++) {
					if (!buffer[i].equals("")) {
						outboxMessages.addElement(buffer[i]);
					}
				}
				outboxCount = outboxMessages.size();
				saveMessages((byte) 1);
			}
		} catch (Exception ex) {
			busy = false;
			return 0;
		}
		busy = false;
		return 1;
	}

	/**
	 * Overwrites records 1 and 2 of "cmtCode", which loadUserInfo creates on first run.
	 */
	private void saveUserInfo() {
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore(
					storePrefix + "cmtCode", true, 1, false))
					.setRecord(1, userName.getBytes("UTF-8"), 0, userName.getBytes("UTF-8").length);
			store.setRecord(2, password.getBytes("UTF-8"), 0, password.getBytes("UTF-8").length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setMessage(String to, String text) {
		recipients = to;
		messageText = text;
	}

	/**
	 * Builds an outbox entry: field 2 is the sent flag ("0" until the send succeeds), field 3 the
	 * recipients, field 4 a placeholder replaced by sendTime, field 5 the text. Newest goes first;
	 * at 50 entries the oldest, index 49, is dropped.
	 */
	private void addSentRecord() {
		String sentRecord = "0*dt_*0*dt_*" + recipients + "*dt_*未知*dt_*"
				+ messageText + "*dt_*";
		if ((outboxCount = outboxMessages.size()) < 50) {
			outboxMessages.insertElementAt(sentRecord, 0);
			outboxCount += 1;
		} else {
			outboxMessages.removeElementAt(49);
			outboxMessages.insertElementAt(sentRecord, 0);
		}
		outboxCount = outboxMessages.size();
		canvas.refreshInbox();
	}

	/**
	 * Deletes and recreates the chosen box's store, one record per message in list order, so
	 * loading reads the messages back in the same order. Box 0 is the inbox, 1 the outbox.
	 */
	public final void saveMessages(byte boxType) {
		if (boxType == 0) {
			try {
				RecordStore.deleteRecordStore(
						storePrefix + "mesInbox");
				RecordStore store = RecordStore.openRecordStore(
						storePrefix + "mesInbox", true, 1, false);
				int size = inboxMessages.size();
				for (int i = 0; i < size; i++) {
					byte[] data = inboxMessages.elementAt(i).toString().getBytes("UTF-8");
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (boxType == 1) {
			try {
				RecordStore.deleteRecordStore(
						storePrefix + "mesOutbox");
				RecordStore store = RecordStore.openRecordStore(
						storePrefix + "mesOutbox", true, 1, false);
				int size = outboxMessages.size();
				for (int i = 0; i < size; i++) {
					byte[] data = outboxMessages.elementAt(i).toString().getBytes("UTF-8");
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Processes the reply of the last worker by responseType, reading resultCode, statusText and
	 * the other fields the worker filled. Types -100 and -101 follow finished downloads, 0 is a
	 * scan result, -1 the login or registration reply, 1 the wake confirmation and 2 the send
	 * result.
	 */
	public final void handleResponse() {
		switch (responseType) {
		case -101:
		case -100:
			// Field 2 of the item's header is the id sent back with the confirmation request
			// (worker type 1).
			wakeId = getField(currentRecord, 2);
			showStatus(102, "信息确认中...", -1);
			worker = new NetworkTask(midlet, this, canvas);
			worker.setXmlType((byte) 1);
			worker.start();
			return;

		case 0:
			if (showDebug) {
				showStatus(1, "result:" + resultCode + "-nums:"
						+ itemCount, 20);
			}
			// Only resultCode "1" is a usable scan; any other value shows the server-error toast.
			if (resultCode.equals("1")) {
				long hourOfDay = getHourOfDay();
				// Example: server hour 14 against local 11 differs by 3, so timeOffset becomes 3
				// and the scan schedule is recomputed with the corrected hour; a difference of 1
				// is ignored.
				if (Long.parseLong(serverTime) - hourOfDay >= 2
						|| hourOfDay - Long.parseLong(serverTime) >= 2) {
					timeOffset = Long.parseLong(serverTime) - hourOfDay;
					startScan();
				}
				if (itemCount > 0) {
					// downloadType "-1" is a list update, "0" a text message stored straight into
					// the inbox, and any other type a content item downloaded from header field 6.
					if (downloadType.equals("-1")) {
						saveOptions();
						showStatus(1, "最新推荐列表已更新", 10);
					} else if (downloadType.equals("0")) {
						wakeId = getField(currentRecord, 1);
						int result;
						// A full inbox (50) shows a toast and skips the confirmation, so no
						// confirmation request is sent for this message.
						if ((inboxCount = inboxMessages.size()) == 50) {
							showStatus(1, "短信息收件箱已满!", 20);
							result = -1;
						} else {
							if (inboxCount == 0) {
								inboxMessages.addElement(currentRecord);
							} else {
								inboxMessages.insertElementAt(currentRecord, 0);
							}
							saveMessages((byte) 0);
							inboxCount += 1;
							result = 1;
						}
						if (result == 1) {
							showStatus(102, "信息确认中...", -1);
							worker = new NetworkTask(midlet, this, canvas);
							worker.setXmlType((byte) 1);
							worker.start();
						}
					} else {
						// Field 3 must be a number, since storeRecord and receiveData use it as
						// the byte length; otherwise the type and id are shown and nothing is
						// downloaded.
						try {
							Long.parseLong(getField(currentRecord, 3));
						} catch (Exception ex) {
							String typeStr = getField(currentRecord, 1);
							String idStr = getField(currentRecord, 2);
							showStatus(1, "服务器接口异常,请与管理员联系! 类型:" + typeStr
									+ "-id:" + idStr, 30);
							return;
						}
						// Status -2 is shown while the worker with type -100 fetches the item from
						// the URL in field 6.
						requestUrl = getField(currentRecord, 6);
						connected = false;
						showStatus(-2, "准备接收信息...", -1);
						worker = new NetworkTask(midlet, this, canvas);
						worker.setXmlType((byte) -100);
						worker.start();
					}
				} else {
					log("扫描结果:nums=" + itemCount + "!服务器无节目");
				}
			} else {
				showStatus(1, "result:0 服务器接口异常,请联系管理员!", 30);
			}
			return;

		case -2:
			showStatus(1, statusText, 30);
			return;

		// On success loads the inbox, outbox, phonebook and resource slots, and only if all of
		// them load are the login number and password persisted, the main screen shown and
		// scanning started. resultCode "-1" opens state 3, whose confirm opens downloadUrl.
		case -1:
			log("result:" + resultCode);
			if (resultCode.equals("1")) {
				showStatus(1, "初始化短信息", -1);
				try {
					RecordStore store = RecordStore.openRecordStore(
							storePrefix + "mesInbox", true);
					inboxCount = 0;
					inboxMessages = new Vector();
					int numRecords;
					if ((numRecords = store.getNumRecords()) >= 1) {
						int i;
						for (i = 0; i < numRecords; i++) {
							byte[] record = store.getRecord(i + 1);
							inboxMessages.addElement(new String(record, "UTF-8"));
						}
						inboxCount = i;
					}
					store.closeRecordStore();
					RecordStore store2 = RecordStore.openRecordStore(
							storePrefix + "mesOutbox", true);
					outboxCount = 0;
					outboxMessages = new Vector();
					int numRecords2;
					if ((numRecords2 = store2.getNumRecords()) >= 1) {
						int j;
						for (j = 0; j < numRecords2; j++) {
							byte[] record = store2.getRecord(j + 1);
							outboxMessages.addElement(new String(record, "UTF-8"));
						}
						outboxCount = j;
					}
					store2.closeRecordStore();
				} catch (Exception ex) {
					initFailed = true;
					showStatus(10, "短信息读取失败,请重新启动", -1);
				}
				// These loaders set initFailed on their own errors, so the check below covers
				// message, phonebook and resource loading together.
				loadPhonebook();
				loadResources();
				if (!initFailed) {
					userName = loginNumber;
					password = loginPassword;
					saveUserInfo();
					refreshCanvas((byte) 1);
					showStatus(1, statusText, 20);
					startScan();
				} else {
					showStatus(10, "初始化失败,请重新安装!", -1);
				}
			} else if (resultCode.equals("0")) {
				showStatus(1, statusText, 30);
			} else if (resultCode.equals("-1")) {
				showStatus(3, statusText, -1);
			}
			return;

		case 1:
			// For content types "1" to "4" the slot's flag becomes "1", which also makes it pass
			// the field-7 filter in filterByType; text messages have no slot.
			if (resultCode.equals("1")) {
				if (downloadType.equals("1") || downloadType.equals("2")
						|| downloadType.equals("3")
						|| downloadType.equals("4")) {
					String record = resourceRecords[currentSlot];
					resourceRecords[currentSlot] = replaceField(record, 7, "1");
					saveRecord(currentSlot);
				}
				refreshCanvas(MainCanvas.screenId);
				showStatus(1, "收到新信息!", 20);
				playSound();
			} else {
				showStatus(1, "信息唤醒失败!", 20);
			}
			return;

		// On success, outbox entry 0 (added by addSentRecord) gets sent flag "1" and the server's
		// send time, then fast scanning starts for maxRounds rounds.
		case 2:
			if (!resultCode.equals("1")) {
				canvas.clearCompose();
				refreshCanvas(MainCanvas.defaultScreen);
				showStatus(1, statusText, 20);
				return;
			}
			String entry = String.valueOf(outboxMessages.elementAt(0));
			entry = replaceField(replaceField(entry, 2, "1"), 4, sendTime);
			outboxMessages.setElementAt(entry, 0);
			saveMessages((byte) 1);
			canvas.clearCompose();
			refreshCanvas(MainCanvas.defaultScreen);
			showStatus(1, "已发送!", 20);
			scanRounds = maxRounds;
			startScan();
			return;

		case 3:
			showStatus(1, statusText, 20);
			return;

		case 4:
			showStatus(-1, "", -1);
			refreshCanvas((byte) 15);
			return;

		case 5:
			refreshCanvas((byte) 18);
			showStatus(-1, "", -1);
			return;

		case 6:
			showStatus(1, statusText, 20);
			// A successful change re-requests the service list so the screen shows the new state.
			if (resultCode.equals("1")) {
				requestServices();
			}
			return;

		case 7:
			if (resultCode.equals("1")) {
				showStatus(-1, "", -1);
				refreshCanvas((byte) 19);
			}
			return;

		case 8:
			// The new password is stored only when the server accepted the change.
			if (resultCode.equals("1")) {
				password = newPassword;
				saveUserInfo();
			}
			showStatus(1, statusText, 20);
			return;

		case 9:
			if (resultCode.equals("1")) {
				showStatus(-1, "", -1);
				refreshCanvas((byte) 20);
			}
			return;

		case 10:
			showStatus(1, statusText, 20);
			return;

		// The merge runs only on success; the server's status text is shown either way.
		case 11:
			if (resultCode.equals("1")) {
				updatePhonebook();
			}
			showStatus(1, statusText, 20);
			return;

		case 12:
			showStatus(1, statusText, 20);
			return;

		case 13:
			showStatus(1, statusText, 20);
		}
	}

	/**
	 * Plays the ringtone chosen by ringtoneIndex as WAV, lets it run for three seconds and closes
	 * it. Failures show the exception text as a toast.
	 */
	public final void playSound() {
		InputStream stream = null;
		Player player = null;
		try {
			if (ringtoneIndex == 0) {
				stream = getClass().getResourceAsStream("/res/binfile0.bin");
			} else if (ringtoneIndex == 1) {
				stream = getClass().getResourceAsStream("/res/binfile1.bin");
			} else if (ringtoneIndex == 2) {
				stream = getClass().getResourceAsStream("/res/binfile2.bin");
			}
			(player = Manager.createPlayer(stream, "audio/x-wav")).start();
			// The sleep blocks the calling thread for three seconds; when handleResponse calls
			// this from run(), key handling and ticks pause meanwhile.
			Thread.sleep(3000L);
			player.close();
			stream.close();
		} catch (Exception ex) {
			try {
				stream.close();
				player.close();
			} catch (Exception ex2) {
			}
			showStatus(1, ex.toString(), 30);
			ex.printStackTrace();
		}
	}
}
