/*
 * Tests content delivery: the latest list from the first scan, ordering entries and the scans that
 * bring their items, the RMS records those items fill, reading, reviews, bookmarks, pictures,
 * votes and deletion. The tests run in name order and use the items earlier ones ordered, so each
 * depends on all before it. For example, "ab_" sorts between "a_" and "b_" because '_' comes
 * before 'b', so the failed download runs before the first item is stored.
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
public class ContentTest {
  @BeforeClass
  public static void logIn() throws Exception {
    registerAndScan("13900000050");
  }

  /** Orders row `row` of the latest list and scans until its `items` items have come. */
  static void order(int row, int items) {
    // Moves down from the first row `row` times, so order(1, 2) picks the second row and then runs
    // two scans.
    open(1, 0);
    for (int i = 0; i < row; i++) {
      key(DOWN);
    }
    menu("点击下载");
    waitFor(() -> canvas.statusText.startsWith("已订阅"));
    // Each pass starts a push check directly instead of waiting for the timer, and idles both
    // before it, so no scan is already running, and after it, so the next one starts clean.
    for (int i = 0; i < items; i++) {
      idle();
      controller.startPushCheck();
      waitFor(() -> canvas.statusText.equals("收到新信息!"));
      idle();
    }
  }

  @Test
  public void a_firstScanFillsTheLatestList() {
    open(1, 0);
    assertEquals(11, MainCanvas.screenId);
    assertEquals("[星河早报, 山海行, 开心笑话, 点石成金]", canvas.rows.toString());
  }

  @Test
  public void ab_aCancelledOrBrokenDownloadLeavesNothingBehind() {
    // Subscribes without scanning, so the two scans below are the first downloads of this entry.
    order(0, 0);
    MainController.cancelReceive = true; // as the cancel key leaves it
    scan();
    portal.cutDownloads = true;
    scan();
    assertEquals("信息接收失败!", canvas.statusText);
    portal.cutDownloads = false;
    // Neither a cancelled nor a cut download may leave anything in the first two resource slots.
    assertEquals("", MainController.resourceRecords[0]);
    assertEquals("", MainController.resourceRecords[1]);
  }

  @Test
  public void b_orderedItemsAreStoredConfirmedAndListed() throws Exception {
    order(0, 1);
    open(1, 1);
    // A second push check while the list is open brings the second item and fills the list to two
    // rows.
    controller.startPushCheck();
    waitFor(() -> canvas.rows.size() == 2);
    idle();
    // Stored items split their fields with "*dt_*"; record 1 holds the header fields, beginning
    // with the type and the item id 1001, and record 2 holds the text.
    String record = record("dsres0", 1);
    assertTrue(record, record.startsWith("1*dt_*1001*dt_*"));
    assertEquals("1", MainController.getField(record, 7));
    assertTrue(record("dsres0", 2).startsWith("星河早报今日要闻"));
    assertTrue(record("dsres1", 1).startsWith("1*dt_*1002*dt_*"));
    scan();
    // Once items are stored, the scan asks for listtype=1 with size=1.
    assertTrue(portal.requests.get(portal.requests.size() - 1).endsWith("listtype=1&size=1"));
    open(1, 1);
    assertEquals(13, MainCanvas.screenId);
    // Both new items carry the "新" prefix until they are opened.
    assertTrue(canvas.rows.elementAt(0).toString().startsWith("新 读者评审"));
    assertTrue(canvas.rows.elementAt(1).toString().startsWith("新 今日要闻"));
  }

  @Test
  public void c_textOpensScrollsAndAReviewIsSent() {
    key(DOWN, FIRE);
    assertEquals(14, MainCanvas.screenId);
    assertEquals("星河早报今日要闻:", canvas.lines.elementAt(0));
    // Back in the list, the opened item has lost its "新" prefix.
    key(SOFT2);
    assertTrue(canvas.rows.elementAt(1).toString().startsWith("今日要闻"));
    key(FIRE, RIGHT);
    assertEquals("[值得刊登, 不值得刊登]", canvas.rows.toString());
    key(FIRE);
    waitFor(() -> canvas.statusText.equals("评审意见已提交"));
    // The vote is recorded as item id and choice, here item 1002 with the first of the two
    // choices.
    assertEquals("1002:1", portal.votes.get(0));
  }

  @Test
  public void d_bookComesWithItsCoverAndChaptersInOrder() throws Exception {
    // Orders the second row, which sends two items, so the book arrives with its cover and both
    // chapters.
    order(1, 2);
    open(1, 2);
    assertEquals(12, MainCanvas.screenId);
    assertEquals("[山海行]", canvas.rows.toString());
    assertTrue(canvas.coverLoaded);
    key(FIRE);
    assertEquals(13, MainCanvas.screenId);
    assertTrue(canvas.rows.elementAt(0).toString().startsWith("新 第一章"));
    assertTrue(canvas.rows.elementAt(1).toString().startsWith("新 第二章"));
  }

  @Test
  public void e_aChapterResumesAtItsBookmark() {
    // Opens the first chapter and scrolls down twice, so the scroll is past the start before the
    // bookmark is added.
    key(FIRE, DOWN, DOWN);
    assertEquals(14, MainCanvas.screenId);
    int left = canvas.scroll;
    assertTrue(left > 0);
    key(SOFT2);
    waitFor(() -> canvas.statusText.equals("添加成功!"));
    idle();
    key(FIRE);
    // Opening the chapter again shows status 12, and SOFT1 resumes it at exactly the saved scroll.
    assertEquals(12, canvas.statusState);
    key(SOFT1);
    assertEquals(14, MainCanvas.screenId);
    assertEquals(left, canvas.scroll);
  }

  @Test
  public void f_jokeGifAndAdPictureOpenAndAVoteIsSent() {
    // The fourth row brings one item now; the third row is only subscribed, and its item comes
    // with the push check below.
    order(3, 1);
    order(2, 0);
    open(1, 4);
    key(FIRE);
    assertEquals(60, MainController.imageContent.getWidth());
    key(RIGHT);
    controller.startPushCheck();
    waitFor(() -> canvas.statusText.equals("收到新信息!"));
    idle();
    key(DOWN, FIRE);
    waitFor(() -> canvas.statusText.equals("投票成功,谢谢参与"));
    assertEquals("4001:2", portal.votes.get(portal.votes.size() - 1));
    open(1, 3);
    key(FIRE, RIGHT);
    assertEquals(2, canvas.frameCount);
    assertTrue(canvas.animating);
  }

  @Test
  public void g_deleteAnItemAndAWholeBook() throws Exception {
    open(1, 1);
    menu("删除");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("删除成功"));
    assertEquals(1, canvas.rows.size());
    open(1, 2);
    menu("删除");
    key(SOFT1);
    waitFor(() -> canvas.statusText.equals("删除成功"));
    assertEquals(0, canvas.rows.size());
    // A store opened with create set to true has no records if the cover store was removed or
    // emptied, so zero shows that the whole book is gone.
    assertEquals(0, javax.microedition.rms.RecordStore.openRecordStore("dscover101", true).getNumRecords());
  }
}
