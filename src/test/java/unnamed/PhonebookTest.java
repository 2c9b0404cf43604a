/*
 * Tests the phonebook: backing it up to the portal and restoring it, adding contacts with their
 * index letters, searching, editing and deleting. The tests run in name order and keep the
 * contacts of earlier tests. The contacts list is flat, three elements to a contact: index letter,
 * name and number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhonebookTest {
  @BeforeClass
  public static void logIn() throws Exception {
    registerAndScan("13900000020");
  }

  /**
   * Waits for status -1, which shows the add has finished before the next one starts.
   */
  static void add(String name, String number) {
    menu("添加联系人");
    form(0, name, number);
    waitFor(() -> canvas.statusState == -1);
  }

  static String contacts() {
    return controller.contacts.toString();
  }

  @Test
  public void a_downloadWithNothingKeptChangesNothing() {
    // Entry 3 of tab 2 is the backup screen; a download with no backup, and then one of an empty
    // upload, must both leave the phonebook empty.
    open(2, 3);
    assertEquals(16, MainCanvas.screenId);
    menu("下载");
    waitFor(() -> canvas.statusText.equals("没有电话本备份"));
    assertEquals(0, controller.contacts.size());
    menu("上传");
    waitFor(() -> canvas.statusText.equals("电话本已上传"));
    menu("下载");
    waitFor(() -> canvas.statusText.equals("电话本已下载"));
    assertEquals(0, controller.contacts.size());

    menu("保密协议");
    // Scrolls the agreement page down and leaves it; the scroll must be 0 again afterwards.
    key(DOWN, DOWN, SOFT2);
    assertEquals(0, canvas.scroll);
  }

  @Test
  public void b_addKeepsGbkOrderAndIndexLetters() throws Exception {
    open(0, 3);
    add("张三", "13911111111");
    add("Bob", "13922222222");
    add("李四", "13933333333");
    assertEquals(7, MainCanvas.screenId);
    assertEquals(0, canvas.selected);
    // The letters come from PinyinConverter: 李 falls in the L range, 张 in the Z range, and Bob
    // gives B in upper case.
    assertEquals("[L, 李四, 13933333333, Z, 张三, 13911111111, B, Bob, 13922222222]", contacts());
    // RMS keeps each contact as letter, name and number, each followed by "*dt_*".
    assertEquals("L*dt_*李四*dt_*13933333333*dt_*", record("dsphonebook", 1));
    // A name starting with a digit is neither a latin letter nor a level-1 hanzi, so its letter is
    // "0".
    assertEquals("0", new PinyinConverter().toPinyin("1号"));

    key('#', RIGHT, FIRE);
    assertEquals(2, canvas.selected);
    menu("搜索");
    form(0, "张");
    assertEquals(1, canvas.selected);
  }

  @Test
  public void c_editReplacesAndDeleteRemoves() {
    // Editing the selected contact, 张三, replaces it in place with the same number.
    menu("编辑");
    form(0, "张三丰", "13911111111");
    waitFor(() -> contacts().contains("张三丰"));
    assertEquals("[L, 李四, 13933333333, Z, 张三丰, 13911111111, B, Bob, 13922222222]", contacts());
    key(UP);
    menu("删除");
    // Delete asks with status 11, which SOFT1 accepts.
    assertEquals(11, canvas.statusState);
    key(SOFT1);
    waitFor(() -> controller.contacts.size() == 6);
    assertEquals("[Z, 张三丰, 13911111111, B, Bob, 13922222222]", contacts());
  }

  @Test
  public void d_uploadThenDownloadRestoresAndReplacesByNumber() {
    open(2, 3);
    menu("上传");
    waitFor(() -> canvas.statusText.equals("电话本已上传"));
    open(0, 3);
    // Deletes the two contacts one at a time, with left = 1 expecting 3 elements and then left = 0
    // expecting 0.
    for (int left = 1; left >= 0; left--) {
      menu("删除");
      key(SOFT1);
      int size = left * 3;
      waitFor(() -> controller.contacts.size() == size);
    }
    open(2, 3);
    menu("下载");
    waitFor(() -> canvas.statusText.equals("电话本已下载"));
    assertEquals(7, MainCanvas.screenId);
    assertEquals(Arrays.asList("Z", "张三丰", "13911111111", "B", "Bob", "13922222222"), controller.contacts);

    key(DOWN);
    menu("编辑");
    // Renames Bob locally; the download puts back the uploaded name for the same number and adds
    // no second entry.
    form(0, "Bobby", "13922222222");
    waitFor(() -> contacts().contains("Bobby"));
    open(2, 3);
    menu("下载");
    waitFor(() -> canvas.statusText.equals("电话本已下载"));
    assertEquals(Arrays.asList("Z", "张三丰", "13911111111", "B", "Bob", "13922222222"), controller.contacts);
  }
}
