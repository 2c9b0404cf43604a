package unnamed;

import evrinor.VMSMidlet;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalStub;

/** The real MIDlet, started headless in this JVM with the portal stand-in on a free loopback port. */
final class Phone {
  /**
   * Key codes as the canvas receives them. The navigation and soft keys are negative, so they
   * never collide with character keys like '#' or digits.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
  static PortalStub portal;
  static VMSMidlet midlet;
  static MainCanvas canvas;
  static MainController controller;

  /**
   * One MIDlet serves every test class in this JVM. Later calls return at once, and synchronized
   * keeps two callers from starting it twice.
   */
  static synchronized void start() throws Exception {
    if (midlet != null) {
      return;
    }
    // Port 0 takes any free port.
    portal = PortalStub.start(0);
    // Routes HTTP through the stub as proxy, so the MIDlet's portal requests reach it.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(portal.port()));
    // Headless.main does not return while the MIDlet runs, so it gets its own thread. With
    // in-memory RMS, every JVM run starts with no records.
    new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "evrinor.VMSMidlet"})).start();
    // The MIDlet appears asynchronously once the emulator thread has started it.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
    midlet = (VMSMidlet) MIDletBridge.getCurrentMIDlet();
    canvas = (MainCanvas) field(midlet, "canvas");
    controller = (MainController) field(midlet, "controller");
    // screenId is 0 before the log-in form has its commands
    waitFor(() -> MainCanvas.screenId == 0 && canvas.formCommands.size() == AppStrings.loginCommands.length);
  }

  /**
   * Reads a private field by reflection. It looks only at the owner's own class, not its
   * superclasses.
   */
  static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every 50 ms for up to 20 s. The failure message shows the screen and status it was
    // stuck on.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; screen " + MainCanvas.screenId + ", status " + canvas.statusState
            + " " + canvas.statusText);
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Presses a key and waits until the controller thread has acted on it. */
  static void key(int... codes) {
    for (int code : codes) {
      canvas.keyPressed(code);
      // pendingKey() returns to 0 once the controller thread has taken the key.
      waitFor(() -> MainCanvas.pendingKey() == 0);
    }
  }

  /** Waits until no request runs and no waiting status shows. */
  static void idle() {
    // Any statusState outside -1, 1 and 2..13 counts as still waiting.
    waitFor(() -> !MainController.busy && (canvas.statusState == -1 || canvas.statusState == 1
        || canvas.statusState >= 2 && canvas.statusState <= 13) && !MainController.responseReady
        && !MainController.needCoverDownload);
  }

  /** Fills the form's text fields in order and chooses its command `command`. */
  static void form(int command, String... values) {
    // n counts the values used. Non-text items are skipped, and text fields beyond the values keep
    // their text.
    for (int i = 0, n = 0; i < canvas.formScreen.size(); i++) {
      if (canvas.formScreen.get(i) instanceof TextField && n < values.length) {
        ((TextField) canvas.formScreen.get(i)).setString(values[n++]);
      }
    }
    canvas.commandAction((Command) canvas.formCommands.elementAt(command), canvas.formScreen);
  }

  /** Opens the option menu and chooses the entry labelled `label`. */
  static void menu(String label) {
    key(SOFT1);
    // Assumes the selection starts on the first entry, so index i needs i presses of DOWN.
    int i = java.util.Arrays.asList(canvas.menu).indexOf(label);
    if (i < 0) {
      throw new AssertionError(label + " not in " + java.util.Arrays.asList(canvas.menu));
    }
    for (; i > 0; i--) {
      key(DOWN);
    }
    key(FIRE);
  }

  /** Registers `number` from the log-in form and waits for the main menu. */
  static void register(String number) throws Exception {
    start();
    waitFor(() -> MainCanvas.screenId == 0);
    // Every registered test phone uses "pw" + number as its password, which later tests check in
    // the record store.
    form(1, number, "pw" + number);
    waitFor(() -> MainCanvas.screenId == 1);
    idle();
  }

  /** Registers `number` and waits for the first timed scan, which brings the latest list. */
  static void registerAndScan(String number) throws Exception {
    register(number);
    // The latest list is filled by the first timed scan, not by the log-in.
    waitFor(() -> MainController.latestItems.size() > 0);
    idle();
  }

  /** One scan of the portal, as the timer starts it, and all that follows from it. */
  static void scan() {
    idle();
    int before = portal.requests.size();
    controller.startPushCheck();
    // Waits for the new request to reach the stub. Otherwise idle() could pass before the scan has
    // begun.
    waitFor(() -> portal.requests.size() > before);
    idle();
  }

  /** Opens item `item` of main menu tab `tab` (from the main menu). */
  static void open(int tab, int item) {
    while (MainCanvas.screenId != 1) {
      key(SOFT2);
    }
    while (canvas.tab != tab) {
      key(RIGHT);
    }
    // Items are opened by digit key: item 3 sends '4'.
    key('1' + item);
  }

  /** Registers `number` on the portal as another phone would, not through this one. */
  static void registerElsewhere(String number, String password) throws Exception {
    new java.net.URL("http://127.0.0.1:" + portal.port() + "/portal2/portal4/vms/init.php?type=1&numb=" + number
        + "&pwd=" + password + "&vsn=452").openStream().close();
  }

  /** Record `id` of RMS store `name` as text. */
  static String record(String name, int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      return new String(store.getRecord(id), "UTF-8");
    } finally {
      store.closeRecordStore();
    }
  }
}
