/*
 * Registers a number through the Phone helpers, then checks it lands in record dscmtCode and
 * screen 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

public class RegisterTest {
  @Test
  public void registerLogsTheNewUserIn() throws Exception {
    register("13900000002");
    assertEquals("13900000002", record("dscmtCode", 1));
    assertEquals(1, MainCanvas.screenId);
  }
}
