/*
 * Tests the log-in form: the first screen, a refused password, asking for the password by number,
 * and a successful log-in that stores the number and password in RMS. The test number is
 * registered on the portal directly, so the phone itself never registers it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    start();
    registerElsewhere("13900000001", "s%2Be%26cret"); // the password s+e&cret
  }

  @Test
  public void a_startShowsTheLogInForm() {
    assertEquals(0, MainCanvas.screenId);
    assertEquals(canvas.formScreen, Display.getDisplay(midlet).getCurrent());
  }

  @Test
  public void b_wrongPasswordShowsTheRefusalAndStoresNothing() throws Exception {
    // Command 0 is log-in; record 1 must still hold "00000000" afterwards and not the typed
    // number.
    form(0, "13900000001", "wrong");
    waitFor(() -> canvas.statusText.equals("号码或密码错误"));
    assertEquals(0, MainCanvas.screenId);
    assertEquals("00000000", record("dscmtCode", 1));
    // FIRE dismisses the refusal and returns to the log-in form.
    key(FIRE);
    assertEquals(canvas.formScreen, Display.getDisplay(midlet).getCurrent());
  }

  @Test
  public void c_getPasswordAnswersForAKnownNumberOnly() {
    // Command 2 asks for the password by number; only a number the portal knows gets the SMS
    // answer.
    form(2, "13900000001", "");
    waitFor(() -> canvas.statusText.equals("密码已通过短信发送到13900000001"));
    form(2, "13900000009", "");
    waitFor(() -> canvas.statusText.equals("该号码未注册"));
  }

  @Test
  public void d_logInShowsTheMainMenuAndStoresTheUser() throws Exception {
    // The plain password must match the encoded one registered above, so + and & have to reach the
    // portal unchanged.
    form(0, "13900000001", "s+e&cret");
    waitFor(() -> MainCanvas.screenId == 1);
    assertEquals("登录成功", canvas.statusText);
    assertEquals("[写] 写信息", canvas.rows.elementAt(0));
    assertEquals("13900000001", record("dscmtCode", 1));
    assertEquals("s+e&cret", record("dscmtCode", 2));
  }
}
