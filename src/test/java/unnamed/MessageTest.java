/*
 * Tests messages: sending to one's own number and getting it back by a scan, opening and replying,
 * deleting one or several, keeping and later sending a draft, the portal's refusal for an unknown
 * recipient, and sending by the phone's SMS while offline. The tests run in name order and count
 * on the inbox and outbox the earlier ones filled. Messages are fields taken with
 * MainController.getField, and both boxes list the newest first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {
  /**
   * Messages go to the phone's own number, so each scan brings back what was sent.
   */
  static final String ME = "13900000010";

  @BeforeClass
  public static void logIn() throws Exception {
    registerAndScan(ME);
  }

  /** Writes `text` to `to` on the compose screen. */
  static void write(String to, String text) {
    // Entry 0 of tab 0 is compose; the recipient form and the text form are each submitted with
    // command 0.
    open(0, 0);
    assertEquals(3, MainCanvas.screenId);
    menu("增加收件人");
    form(0, to);
    menu("编辑");
    form(0, text);
  }

  /**
   * Reads field `field` of row `row`; rows are converted with String.valueOf before they are
   * split.
   */
  static String field(java.util.Vector box, int row, int field) {
    return MainController.getField(String.valueOf(box.elementAt(row)), field);
  }

  @Test
  public void a_sentMessageArrivesByScanOnce() throws Exception {
    write(ME, "你好");
    menu("发送");
    // Sending first asks for confirmation with status 6, which SOFT1 accepts.
    assertEquals(6, canvas.statusState);
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("已发送!"));
    assertEquals(1, MainCanvas.screenId);
    // Field 2 is "1" for a sent message and "0" for an unsent one; field 4 is the time as
    // two-digit groups "dd-dd dd:dd".
    assertEquals("1", field(MainController.outboxMessages, 0, 2));
    assertTrue(field(MainController.outboxMessages, 0, 4).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));

    scan();
    assertEquals(1, MainController.inboxMessages.size());
    assertEquals(ME, field(MainController.inboxMessages, 0, 3));
    assertEquals("你好", field(MainController.inboxMessages, 0, 5));
    assertTrue(portal.requests.get(portal.requests.size() - 1).startsWith("wake.php"));
    // In RMS the text is field 4 of the "*dt_*" split, while in memory it is field 5.
    assertEquals("你好", record("dsmesInbox", 1).split("\\*dt_\\*")[4]);
    // A second scan must not add the same message again.
    scan();
    assertEquals(1, MainController.inboxMessages.size());
  }

  @Test
  public void b_openAndReplyToTheSender() {
    open(0, 1);
    assertTrue(String.valueOf(canvas.rows.elementAt(0)).startsWith("*" + ME));
    key(FIRE);
    assertEquals(9, MainCanvas.screenId);
    assertEquals("0", String.valueOf(canvas.activeTab));
    // Field 2 of the inbox row reads "1" once the message has been opened.
    assertEquals("1", field(MainController.inboxMessages, 0, 2));
    menu("回复");
    assertEquals(3, MainCanvas.screenId);
    assertEquals("收件人:" + ME, canvas.rows.elementAt(0));
    menu("编辑");
    form(0, "收到");
    menu("发送");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("已发送!"));
    assertEquals(9, MainCanvas.screenId);
    scan();
    assertEquals(2, MainController.inboxMessages.size());
  }

  @Test
  public void c_deleteOneThenMarkAndDeleteTheRest() {
    write(ME, "三");
    menu("发送");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("已发送!"));
    scan();
    open(0, 1);
    // The inbox holds 三, 收到 and 你好, newest first; deleting row 1 removes 收到 and leaves 三 and 你好.
    assertEquals(3, canvas.rows.size());
    key(DOWN);
    menu("删除");
    key(SOFT1);
    waitFor(() -> canvas.rows.size() == 2);
    assertEquals("三", field(MainController.inboxMessages, 0, 5));
    assertEquals("你好", field(MainController.inboxMessages, 1, 5));

    // Switches to marking mode, marks the selected row, moves down and marks the next, then
    // deletes both, the last two messages.
    menu("多选删除");
    menu("标记");
    key(DOWN, FIRE);
    menu("删除");
    key(SOFT1);
    waitFor(() -> MainController.inboxMessages.isEmpty());
    assertEquals(0, canvas.rows.size());
  }

  @Test
  public void d_unsentDraftIsKeptAndSentLater() {
    write(ME, "草稿");
    // Leaving compose with SOFT2 asks with status 5 whether to keep the draft; SOFT1 keeps it
    // unsent.
    key(SOFT2);
    assertEquals(5, canvas.statusState);
    key(SOFT1);
    waitFor(() -> MainCanvas.screenId == 1);
    assertEquals("0", field(MainController.outboxMessages, 0, 2));
    assertEquals("草稿", field(MainController.outboxMessages, 0, 5));

    open(0, 2);
    assertTrue(String.valueOf(canvas.rows.elementAt(0)).startsWith("未发送"));
    key(FIRE);
    assertEquals(3, MainCanvas.screenId);
    menu("发送");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("已发送!"));
    assertEquals(6, MainCanvas.screenId);
    // Sending the draft updates its own outbox row rather than adding one, so the outbox stays 草稿,
    // 三, 收到, 你好 and 收到 is row 2.
    assertEquals("1", field(MainController.outboxMessages, 0, 2));
    assertEquals("草稿", field(MainController.outboxMessages, 0, 5));
    assertEquals("收到", field(MainController.outboxMessages, 2, 5));
  }

  @Test
  public void e_messageToAnUnregisteredNumberShowsThePortalsAnswer() {
    write("13800000000", "喂");
    menu("发送");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("收件人未注册星河网,信息未发送"));
    // A refused message is kept in the outbox as unsent.
    assertEquals("0", field(MainController.outboxMessages, 0, 2));
    assertEquals(1, MainCanvas.screenId);
  }

  @Test
  public void f_offlineSendsByThePhonesSms() {
    // Status 1 makes sending use the phone's SMS, confirmed with status 9, with +86 put before the
    // number.
    MainController.clientStatus = 1;
    write("13912345678", "短信");
    menu("发送");
    assertEquals(9, canvas.statusState);
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("信息已发送!"));
    assertEquals("sms://+8613912345678 短信", org.microemu.cldc.sms.Connection.sent.lastElement());

    idle();
    menu("增加收件人");
    // An empty recipient must fail with "信息未发送!".
    form(0, "");
    menu("发送");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("信息未发送!"));
    // The status is static and shared with later test classes in the JVM, so it is set back to 0.
    MainController.clientStatus = 0;
  }
}
