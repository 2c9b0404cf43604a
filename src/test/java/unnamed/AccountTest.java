/*
 * Tests searching for a service, subscribing to it and cancelling it, reading the user and points
 * pages, and changing the password, all on the headless MIDlet that Phone drives. JUnit runs the
 * tests in name order and each one continues from the screen the one before left, so b_ only works
 * after a_ has subscribed and stopped on screen 18. The log-in in logIn is the one for the whole
 * class, and the password it registers is "pw" followed by the number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
  /**
   * Each test class registers its own number, because Phone.start reuses one MIDlet and one portal
   * for every class run in the JVM.
   */
  static final String ME = "13900000030";

  @BeforeClass
  public static void logIn() throws Exception {
    registerAndScan(ME);
  }

  /**
   * Opens entry 5 of main menu tab 1, submits the keyword with the form's first command, then
   * waits for the result screen and for the request to settle, so rows are final when it returns.
   */
  static void search(String keyword) {
    open(1, 5);
    form(0, keyword);
    waitFor(() -> MainCanvas.screenId == 15);
    idle();
  }

  @Test
  public void a_searchThenSubscribeListsTheService() {
    portal.chunked = true; // from here on, answers without a Content-Length
    // A keyword with no match must give an empty list rather than an error.
    search("无此业务");
    assertEquals(0, canvas.rows.size());
    search("星河");
    assertEquals("[星河早报]", canvas.rows.toString());
    menu("订阅业务");
    waitFor(() -> canvas.statusText.equals("已订阅星河早报,内容将陆续送达"));
    // Entry 0 of tab 2 is the subscribed list, so the service shows there only if the subscription
    // reached the portal.
    open(2, 0);
    waitFor(() -> MainCanvas.screenId == 18);
    assertEquals("[星河早报]", canvas.rows.toString());
  }

  @Test
  public void b_cancelRemovesTheService() {
    // Still on screen 18 with the service from a_ selected; after cancelling, the list empties,
    // the last request went to service.php and the screen does not change.
    menu("退订业务");
    waitFor(() -> canvas.rows.isEmpty());
    assertTrue(portal.requests.get(portal.requests.size() - 1).startsWith("service.php"));
    assertEquals(18, MainCanvas.screenId);
  }

  @Test
  public void c_userInformationAndPoints() {
    portal.wmlPage = true;
    open(2, 1);
    waitFor(() -> MainCanvas.screenId == 19);
    assertEquals("user.php?dscode=" + ME + "&t=12345", portal.requests.get(portal.requests.size() - 1));
    assertEquals("号码:" + ME, canvas.lines.elementAt(0));
    assertTrue(canvas.lines.toString().contains("已订业务:无"));
    open(2, 2);
    waitFor(() -> MainCanvas.screenId == 20);
    assertEquals("当前积分:110", canvas.lines.elementAt(1));
  }

  @Test
  public void d_passwordChangeNeedsTheOldPasswordAndIsStored() throws Exception {
    open(2, 1);
    waitFor(() -> MainCanvas.screenId == 19);
    // A wrong old password must leave record 2 of dscmtCode as the password Phone.register gave.
    menu("修改密码");
    form(0, "bad", "new1");
    waitFor(() -> canvas.statusText.equals("原密码错误,密码未修改"));
    assertEquals("pw" + ME, record("dscmtCode", 2));
    idle();
    menu("修改密码");
    // The new password holds + and &; it must be stored as typed, and the portal must accept it
    // when sent URL-encoded as %2B and %26, so the phone sent the exact characters.
    form(0, "pw" + ME, "new+1&x");
    waitFor(() -> canvas.statusText.equals("密码修改成功"));
    assertEquals("new+1&x", record("dscmtCode", 2));
    try (InputStream in = new URL("http://127.0.0.1:" + portal.port()
        + "/portal2/portal4/vms/init.php?type=0&numb=" + ME + "&pwd=new%2B1%26x&vsn=452").openStream()) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<result>1</result>"));
    }
  }
}
