/*
 * Drives one logged-in session through five tests that JUnit runs in name order, so each starts
 * where the previous one left the screen and settings. The class setup starts the client with
 * access mode 0 and registers a number once. Exit must stay last because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
  @BeforeClass
  public static void logInThroughTheGateway() throws Exception {
    start();
    MainController.accessMode = 0;
    registerAndScan("13900000040");
  }

  @Test
  public void a_proxyModeLogsInThroughTheGateway() {
    assertTrue(portal.requests.get(0).startsWith("init.php?type=1"));
    // lastVia is the host the request named, a space, then its X-Online-Host header, so this
    // checks the gateway address and the portal host together.
    assertEquals("10.0.0.172 wap.vms-portal.example", portal.lastVia);
  }

  @Test
  public void b_settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
    menu("系统设置");
    assertEquals(4, MainCanvas.screenId);
    key(DOWN, RIGHT, DOWN, DOWN, RIGHT, RIGHT, DOWN, LEFT);
    assertEquals("主题方案:< 科幻□ >", canvas.rows.elementAt(3));
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("保存成功!"));
    // Each field is moved off the value the keys chose, so the asserts pass only if loadOptions
    // really reads the saved options back.
    MainController.accessMode = 0;
    MainController.theme = 1;
    MainController.ringtoneIndex = 0;
    controller.loadOptions();
    assertEquals(1, MainController.accessMode);
    assertEquals(0, MainController.theme);
    assertEquals(2, MainController.ringtoneIndex);
    assertEquals(0, MainController.clientStatus);
  }

  @Test
  public void c_offlineScansAskNothing() throws Exception {
    key(UP, UP, UP, UP, RIGHT, SOFT1);
    assertEquals(1, MainController.clientStatus);
    // The check task runs directly and gets half a second; an unchanged request count shows status
    // 1 sends no push request.
    int before = portal.requests.size();
    new ConnectionCheckTask(controller).run();
    Thread.sleep(500);
    assertEquals(before, portal.requests.size());
    key(RIGHT, SOFT1);
    new ConnectionCheckTask(controller).run();
    waitFor(() -> portal.requests.size() > before);
    assertTrue(portal.requests.get(before).startsWith("push.php"));
  }

  @Test
  public void d_helpShowsTheAgreementAndTheHelpText() {
    idle();
    key(SOFT2);
    menu("软件帮助");
    key(FIRE);
    assertEquals(10, MainCanvas.screenId);
    assertEquals("《星河网网络服务使用协议》", canvas.lines.elementAt(0));
    key(SOFT2, DOWN, FIRE);
    assertTrue(String.valueOf(canvas.lines.elementAt(0)).startsWith("星河通是星河网"));
  }

  @Test
  public void e_exitEndsTheMidlet() {
    key(SOFT2, SOFT2);
    assertEquals(1, MainCanvas.screenId);
    menu("退出");
    assertEquals(4, canvas.statusState);
    key(SOFT1);
    assertEquals(13, canvas.statusState);
    key(SOFT1);
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof evrinor.VMSMidlet));
  }
}
