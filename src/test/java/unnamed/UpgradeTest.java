package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class UpgradeTest {
  @Test
  public void upgradeAnswerShowsState3AndItsRightKeyExits() throws Exception {
    start();
    // The client's vsn is below 999, so init.php answers result -1 with the download URL.
    portal.version = "999";
    form(0, "13900000003", "x");
    waitFor(() -> canvas.statusState == 3);
    assertEquals("有新版本,请升级", canvas.statusText);
    assertEquals("http://wap.vms-portal.example/portal2/portal4/vms/download.php", MainController.downloadUrl);
    key(SOFT2);
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof evrinor.VMSMidlet));
  }
}
