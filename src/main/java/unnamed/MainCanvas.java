/*
 * Draws every screen of the application on one canvas and turns key presses into screen changes,
 * dialog answers and requests to the controller. keyPressed only stores the code in a static slot,
 * and handleKey later routes it to an open status dialog first, then to an open option menu, then
 * to the rules of the current screen. Screens are identified by the byte screenId, and onRefresh
 * rebuilds rows, lines and selection for a screen from MainController's static data before
 * repainting. Typed input goes through the shared formScreen, whose formMode tells commandAction
 * what to do with the fields. paint draws the body, then overlays the menu and dialog, and the
 * soft-key labels last.
 */
package unnamed;

import evrinor.VMSMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The whole UI: every screen is drawn here, keys are queued for the controller thread, which acts
 * on them in handleKey, and all typed input goes through formScreen (picking through listScreen).
 */
public final class MainCanvas extends Canvas implements CommandListener {
  /**
   * Raw key codes as delivered to keyPressed; digits and '#' arrive as their character codes, so
   * both kinds are compared in one int space. All of these values fit in a byte, so they survive
   * the narrowing into queuedKey.
   */
  static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5,
      KEY_SOFT1 = -6, KEY_SOFT2 = -7;
  /** Form modes: what the form's commands act on. */
  private static final int F_LOGIN = 0, F_TEXT = 1, F_RECIPIENTS = 2, F_CONTACT = 3, F_EDIT_CONTACT = 4,
      F_FIND = 5, F_SEARCH = 6, F_PASSWORD = 7;
  /** Background, bars, text, highlight and bar text of each theme (MainController.theme). */
  private static final int[][] THEMES = {
      {0x0A1A3A, 0x1E4C9A, 0xE0F0FF, 0x3A78D8, 0xFFFFFF},
      {0xF6EEDC, 0x7A4A22, 0x3A2410, 0xD8B47A, 0xFFF6E0},
      {0xD8DCE0, 0x5A6068, 0x101418, 0x9AA4B0, 0xFFFFFF}};

  /**
   * Holds a default until start replaces it with the real canvas width.
   */
  public static int screenWidth = 176;
  /**
   * -1 means no screen has been shown yet, so the first onRefresh always counts as a screen change
   * and resets the selection.
   */
  public static byte screenId = -1;
  /**
   * Where leaving an empty compose screen returns to; compose sets it from the screen it was
   * opened from.
   */
  public static byte defaultScreen = 1;
  /**
   * A 24 by 4 block in the theme highlight colour, drawn as a moving marker inside waiting
   * dialogs; setStatus resets scrollOffset and paint clamps it to the width.
   */
  public static Image scrollImage;
  public static int scrollOffset;
  public static int scrollLimit;
  /**
   * Narrowed to byte, so any code outside -128..127 would be truncated; a new press overwrites a
   * code that handleKey has not read yet.
   */
  private static byte queuedKey;

  /**
   * One form reused for every text-entry screen; openForm clears and rebuilds it each time.
   */
  public Form formScreen = new Form("");
  /**
   * Multiple-choice picker of contacts for the recipient field, built in contact order so list
   * index i is contact i.
   */
  public List listScreen = new List("", List.MULTIPLE);
  public boolean coverLoaded;
  /**
   * 0 when screen 9 shows an inbox message, 1 for an outbox message; it selects the source box,
   * the header label and the return screen.
   */
  public int activeTab;

  /**
   * Filled by showBlock for GIF content; the animation thread it starts receives this canvas, and
   * hideNotify stops it by clearing animating.
   */
  public Image[] frames;
  public int frameCount;
  public int frameDelay = 100;
  public int frameIndex;
  public boolean animating;
  public Image cachedImage;

  private final VMSMidlet midlet;
  private MainController controller;
  /**
   * Every line height, bar height and wrap width in this class comes from this font.
   */
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * -1 means no dialog is shown; other values pick which keys handleKey accepts and which soft
   * labels paint draws.
   */
  int statusState = -1;
  String statusText = "";
  /**
   * The open option menu, or null when closed; menuIndex is its highlighted entry.
   */
  String[] menu;
  private int menuIndex;
  /**
   * Display strings of the current list screen; selected indexes into them and top is the first
   * visible row, kept in view by paint.
   */
  Vector rows = new Vector();
  int selected;
  private int top;
  /**
   * Wrapped text for reading screens; scroll is the first visible line.
   */
  Vector lines = new Vector();
  int scroll;
  /**
   * Main-menu tab 0..2, chosen with left and right on screen 1 and restored by back.
   */
  int tab;
  /**
   * Which F_ mode the form was opened in, read by commandAction to decide what the fields mean.
   */
  private int formMode;
  /**
   * The form's current commands in creation order, so commandAction can turn a command into its
   * index and openForm can remove them.
   */
  Vector formCommands = new Vector();
  private Command pickCommand = new Command(AppStrings.formCommands[0], Command.OK, 1);
  private String loginNumber = "";
  private String loginPassword = "";
  private String recipients = "";
  private String text = "";
  /**
   * Set when an unsent outbox message is reopened, which switches the compose menu to
   * draftCommands.
   */
  private boolean draft;
  private boolean multiSelect;
  /**
   * Marked row indices stored as strings, matched with equals by toggleMark and paint.
   */
  private Vector marks = new Vector();
  private int messageIndex;
  /**
   * Whether the 4 by 7 letter grid covers the contact list; letterCell is its highlighted cell,
   * 0..27, row-major.
   */
  private boolean letterGrid;
  private int letterCell;
  /**
   * Working copy of the five settings while screen 4 is open; changes reach MainController only
   * when the left soft key saves them.
   */
  private byte[] options = new byte[5];
  private String title = "";
  /**
   * Screen that back returns to from text screen 10.
   */
  private byte textReturn = 1;
  /**
   * Screen that back returns to from item list 13: the main menu, list 11 or group list 12.
   */
  private byte listOrigin = 1;
  private int listFilter;
  /**
   * -1 means list 13 is filtered by type listFilter; otherwise by this group id.
   */
  private int listGroup = -1;
  /**
   * Kind of content on screen 14 as returned by loadResource: "t" text, "g" animation, "c"
   * choices, "i" a single image, or empty.
   */
  private String viewKind = "";

  /**
   * The picker's commands are added once here; commandAction tells them apart by pickCommand
   * identity.
   */
  public MainCanvas(VMSMidlet midlet) {
    this.midlet = midlet;
    listScreen.addCommand(pickCommand);
    listScreen.addCommand(new Command(AppStrings.formCommands[1], Command.BACK, 2));
    listScreen.setCommandListener(this);
  }

  public final void setController(MainController controller) {
    this.controller = controller;
  }

  /**
   * The marker image is filled in the theme colour current at start, so a later theme change does
   * not recolour it.
   */
  public final void start() {
    screenWidth = getWidth();
    scrollLimit = getWidth() - 24;
    scrollImage = Image.createImage(24, 4);
    Graphics g = scrollImage.getGraphics();
    g.setColor(THEMES[theme()][3]);
    g.fillRect(0, 0, 24, 4);
    MainController.startState = 0;
  }

  public static byte pendingKey() {
    return queuedKey;
  }

  public static void setPendingKey(byte key) {
    queuedKey = key;
  }

  /**
   * Only records the code; all handling happens later in handleKey.
   */
  protected void keyPressed(int keyCode) {
    queuedKey = (byte) keyCode;
  }

  /**
   * Only up and down repeat: the controller is handed a step of 5 rows, positive downward, and the
   * flag that repeating is on.
   */
  protected void keyRepeated(int keyCode) {
    if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
      MainController.repeatCount = keyCode == KEY_DOWN ? 5 : -5;
      MainController.keyRepeating = true;
    }
  }

  /**
   * Stops the animation by clearing the flag; showBlock and back also call it directly when
   * leaving content.
   */
  protected void hideNotify() {
    animating = false;
  }

  /**
   * A null message becomes empty so paint can wrap it; showing any dialog restarts the marker at
   * the left.
   */
  public final void setStatus(int state, String message) {
    statusState = state;
    statusText = message == null ? "" : message;
    if (state != -1) {
      scrollOffset = 0;
    }
  }

  /** Acts on the queued key; runs on the controller thread. */
  public final void handleKey() {
    // The queued code is read but not cleared here.
    int key = queuedKey;
    // States 0 and 101 accept only the right soft key, passed as command 1; every other key is
    // swallowed.
    if (statusState == 0 || statusState == 101) {
      if (key == KEY_SOFT2) {
        controller.handleCommand((byte) 1);
      }
      return;
    }
    // Dialog states 2 and up, except 8, 100 and 102, answer left soft or fire with command 0 and
    // right soft with command 1.
    if (statusState >= 2 && statusState != 8 && statusState != 100 && statusState != 102) {
      if (key == KEY_SOFT1 || key == KEY_FIRE) {
        controller.handleCommand((byte) 0);
      } else if (key == KEY_SOFT2) {
        controller.handleCommand((byte) 1);
      }
      repaint();
      return;
    }
    // Only states -1 and 1 let keys reach the menu and screen; 8, 100, 102 and other values drop
    // them.
    if (statusState != -1 && statusState != 1) {
      return;
    }
    if (menu != null) {
      if (key == KEY_UP || key == KEY_DOWN) {
        // Up adds length-1, which steps back modulo the length; with 4 entries, up from 0 gives
        // (0+3)%4 = 3.
        menuIndex = (menuIndex + (key == KEY_UP ? menu.length - 1 : 1)) % menu.length;
      } else if (key == KEY_FIRE || key == KEY_SOFT1) {
        String chosen = menu[menuIndex];
        // The menu is closed before the command runs, so a command can open a screen, form or new
        // menu without it being wiped afterwards.
        menu = null;
        doCommand(chosen);
      } else if (key == KEY_SOFT2) {
        menu = null;
      }
      repaint();
      return;
    }
    screenKey(key);
    repaint();
  }

  private void screenKey(int key) {
    // Each case either consumes the key and returns, or breaks to the shared list handling below.
    switch (screenId) {
    case 0:
      // On the login screen any key reopens the login form.
      onRefresh((byte) 0);
      return;
    case 1:
      if (key == KEY_LEFT || key == KEY_RIGHT) {
        // Left adds 2 modulo 3, one step back: tab 0 goes to 2, tab 2 right goes to 0.
        tab = (tab + (key == KEY_LEFT ? 2 : 1)) % 3;
        onRefresh((byte) 1);
        return;
      }
      // Digit keys open a row directly: with 5 rows, '3' opens item 2; digits past the row count
      // fall through.
      if (key >= '1' && key < '1' + rows.size()) {
        openItem(key - '1');
        return;
      }
      break;
    case 4:
      if (key == KEY_LEFT || key == KEY_RIGHT) {
        int count = optionNames(selected).length;
        // Cycles the selected setting through its option names with wraparound; with 3 names, left
        // from 0 gives 2.
        options[selected] = (byte) ((options[selected] + (key == KEY_LEFT ? count - 1 : 1)) % count);
        onRefresh((byte) 4);
        return;
      }
      if (key == KEY_SOFT1) {
        MainController.clientStatus = options[0];
        MainController.accessMode = options[1];
        MainController.backgroundMode = options[2];
        MainController.theme = options[3];
        MainController.ringtoneIndex = options[4];
        controller.saveSettings();
        return;
      }
      break;
    case 7:
      // '#' toggles the grid, and the right soft key closes it while it is open instead of leaving
      // the screen.
      if (key == '#' || (letterGrid && key == KEY_SOFT2)) {
        letterGrid = !letterGrid;
        return;
      }
      if (letterGrid) {
        if (key == KEY_FIRE) {
          // Cell index divided by 7 gives the row and modulo 7 the column of alphabetIndex; the
          // "*" cell closes the grid without a search and "#" searches for the letter key "0".
          String letter = AppStrings.alphabetIndex[letterCell / 7][letterCell % 7];
          letterGrid = false;
          if (!letter.equals("*")) {
            findContact(letter.equals("#") ? "0" : letter, true);
          }
        } else if (key == KEY_LEFT || key == KEY_RIGHT) {
          // Left adds 27 and up adds 21 modulo 28, i.e. one cell back and one row up; cell 3
          // moving up wraps to 24 on the bottom row.
          letterCell = (letterCell + (key == KEY_LEFT ? 27 : 1)) % 28;
        } else if (key == KEY_UP || key == KEY_DOWN) {
          letterCell = (letterCell + (key == KEY_UP ? 21 : 7)) % 28;
        }
        return;
      }
      break;
    case 9:
    case 10:
    case 16:
    case 19:
    case 20:
      // Reading screens use up and down for scrolling; fire becomes the left soft key when the
      // screen has a menu, so it opens that menu.
      if (key == KEY_UP || key == KEY_DOWN) {
        scrollText(key == KEY_UP ? -1 : 1);
        return;
      }
      if (key == KEY_FIRE && commands() != null) {
        key = KEY_SOFT1;
      }
      break;
    case 14:
      if (key == KEY_LEFT || key == KEY_RIGHT) {
        // Steps to the neighbouring block only inside 0..blockCount-1, opening it at its first
        // line.
        int block = MainController.currentBlock + (key == KEY_LEFT ? -1 : 1);
        if (block >= 0 && block < MainController.blockCount) {
          showBlock(block, 0);
        }
        return;
      }
      if (viewKind.equals("t") && (key == KEY_UP || key == KEY_DOWN)) {
        scrollText(key == KEY_UP ? -1 : 1);
        return;
      }
      // For choice content the rows mirror splitParts, so the selected part's fields 1 and 2 go to
      // requestVote when the resource record's field 1 is "4" and to requestReview otherwise.
      if (viewKind.equals("c") && key == KEY_FIRE && rows.size() > 0) {
        String part = String.valueOf(MainController.splitParts.elementAt(selected));
        if (MainController.getField(MainController.resourceRecords[MainController.selectedResource], 1).equals("4")) {
          controller.requestVote(MainController.getField(part, 1), MainController.getField(part, 2));
        } else {
          controller.requestReview(MainController.getField(part, 1), MainController.getField(part, 2));
        }
        return;
      }
      break;
    default:
      break;
    }
    if (key == KEY_UP || key == KEY_DOWN) {
      if (rows.size() > 0) {
        // Up adds size-1 so selection wraps at both ends; on group list 12 the cover follows the
        // selection.
        selected = (selected + (key == KEY_UP ? rows.size() - 1 : 1)) % rows.size();
        if (screenId == 12) {
          showCover();
        }
      }
    } else if (key == KEY_SOFT1) {
      String[] c = commands();
      if (c != null) {
        menu = c;
        menuIndex = 0;
      }
    } else if (key == KEY_FIRE) {
      // Fire opens the item on the menu and help screens, toggles a mark in multi-select, and
      // otherwise runs the first menu command on a non-empty list.
      if (screenId == 1 || screenId == 8) {
        openItem(selected);
      } else if (multiSelect) {
        toggleMark(selected);
      } else {
        String[] c = commands();
        if (c != null && rows.size() > 0) {
          doCommand(c[0]);
        }
      }
    } else if (key == KEY_SOFT2) {
      back();
    }
  }

  /** The option menu of the current screen, or null where the left soft key has none. */
  private String[] commands() {
    switch (screenId) {
    case 1:
      return AppStrings.mainMenuCommands;
    case 3:
      return draft ? AppStrings.draftCommands : AppStrings.composeCommands;
    case 5:
    case 6:
      if (multiSelect) {
        // When every row is marked the menu offers the unmark set, so the same slot clears all
        // marks.
        return marks.size() == rows.size() ? AppStrings.unmarkCommands : AppStrings.markCommands;
      }
      return screenId == 5 ? AppStrings.messageCommands : AppStrings.inboxCommands;
    case 7:
      return AppStrings.contactCommands;
    case 9:
      return activeTab == 0 ? AppStrings.replyCommands : AppStrings.forwardCommands;
    case 11:
      // In the latest list a selected record whose field 3 is "2" gets the book menu.
      if (rows.size() > 0 && MainController.getField(String.valueOf(rowData(selected)), 3).equals("2")) {
        return AppStrings.bookCommands;
      }
      return AppStrings.downloadCommands;
    case 12:
      return AppStrings.openDeleteEntryCommands;
    case 13:
      return listFilter == 1 ? AppStrings.openDeleteItemCommands : listFilter == 3
          ? AppStrings.openDeleteFileCommands : listFilter == 4 ? AppStrings.openDeleteRecordCommands
          : AppStrings.openDeleteTaskCommands;
    case 15:
      return AppStrings.subscribeCommands;
    case 16:
      return AppStrings.syncCommands;
    case 18:
      return AppStrings.unsubscribeCommands;
    case 19:
      return AppStrings.userCommands;
    default:
      return null;
    }
  }

  /**
   * Dispatch is by screen and then by the label text, and many branches compare against literal
   * strings, so the labels in AppStrings must match these literals exactly.
   */
  private void doCommand(String c) {
    // The record behind the selected row, or empty when the list has no rows.
    String row = rows.size() > 0 ? String.valueOf(rowData(selected)) : "";
    // This label leaves any screen the same way the right soft key does.
    if (c.equals("返回")) {
      back();
    } else if (screenId == 1) {
      if (c.equals(AppStrings.mainMenuCommands[0])) {
        openItem(selected);
      } else if (c.equals(AppStrings.mainMenuCommands[1])) {
        // Loads the saved settings into the working copy before the settings screen is shown.
        options = new byte[] {MainController.clientStatus, MainController.accessMode, MainController.backgroundMode,
            MainController.theme, MainController.ringtoneIndex};
        onRefresh((byte) 4);
      } else if (c.equals(AppStrings.mainMenuCommands[2])) {
        onRefresh((byte) 8);
      } else if (c.equals(AppStrings.mainMenuCommands[3])) {
        // A failed platform request is only printed; the screen stays as it is.
        try {
          midlet.platformRequest(AppStrings.portalHome);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        controller.showStatus(4, AppStrings.prompts[0], -1);
      }
    } else if (screenId == 3) {
      if (c.equals("编辑")) {
        openForm(F_TEXT, c, new String[] {AppStrings.fieldLabels[3]}, new String[] {text}, AppStrings.formCommands);
      } else if (c.equals("增加收件人")) {
        openForm(F_RECIPIENTS, c, new String[] {AppStrings.fieldLabels[2]}, new String[] {recipients},
            AppStrings.recipientCommands);
      } else if (c.equals("发送")) {
        // The message is handed to the controller first; clientStatus 1 then shows dialog 9, other
        // values ask confirmAction(1).
        MainController.setMessage(recipients, text);
        if (MainController.clientStatus == 1) {
          controller.showStatus(9, AppStrings.prompts[3], -1);
        } else {
          controller.confirmAction((byte) 1);
        }
      } else {
        // Any other compose command discards the draft and shows the outbox.
        clearCompose();
        onRefresh((byte) 6);
      }
    } else if (screenId == 5 || screenId == 6) {
      if (rows.size() == 0) {
        return;
      }
      if (c.equals("打开")) {
        openMessage(selected);
      } else if (c.equals("回复")) {
        compose(MainController.getField(row, 3), "");
      } else if (c.equals("转发")) {
        compose("", MainController.getField(row, 5));
      } else if (c.equals("多选删除")) {
        multiSelect = true;
        marks.removeAllElements();
      } else if (c.equals("标记")) {
        toggleMark(selected);
      } else if (c.equals("全部标记") || c.equals("取消全选")) {
        marks.removeAllElements();
        // The loop condition includes the label test, so the clear-all label only empties the
        // marks.
        for (int i = 0; c.equals("全部标记") && i < rows.size(); i++) {
          marks.addElement(String.valueOf(i));
        }
      } else if (c.equals("删除")) {
        // Indices go to the controller as strings: all marks in multi-select, otherwise just the
        // selected row, then dialog 7 asks for confirmation.
        MainController.deletedIndices.removeAllElements();
        if (multiSelect) {
          for (int i = 0; i < marks.size(); i++) {
            MainController.deletedIndices.addElement(marks.elementAt(i));
          }
        } else {
          MainController.deletedIndices.addElement(String.valueOf(selected));
        }
        controller.showStatus(7, AppStrings.prompts[1], -1);
      }
    } else if (screenId == 9) {
      // Re-reads the shown message from the box it came from at the stored index.
      String message = String.valueOf(source(activeTab == 0 ? 5 : 6).elementAt(messageIndex));
      if (c.equals("回复")) {
        compose(MainController.getField(message, 3), "");
      } else if (c.equals("转发")) {
        compose("", MainController.getField(message, 5));
      } else if (c.equals("删除")) {
        MainController.deletedIndices.removeAllElements();
        MainController.deletedIndices.addElement(String.valueOf(messageIndex));
        controller.showStatus(7, AppStrings.prompts[1], -1);
      } else {
        // Any other label opens the add-contact form with the sender, field 3, as the number.
        openForm(F_CONTACT, c, new String[] {AppStrings.fieldLabels[4], AppStrings.fieldLabels[5]},
            new String[] {"", MainController.getField(message, 3)}, AppStrings.formCommands);
      }
    } else if (screenId == 7) {
      if (c.equals("搜索")) {
        openForm(F_FIND, c, new String[] {AppStrings.fieldLabels[10]}, new String[] {""}, AppStrings.formCommands);
      } else if (c.equals("添加联系人")) {
        openForm(F_CONTACT, c, new String[] {AppStrings.fieldLabels[4], AppStrings.fieldLabels[5]},
            new String[] {"", ""}, AppStrings.formCommands);
      } else if (rows.size() == 0) {
        return;
      } else if (c.equals("写信息")) {
        // Contacts are stored flat as triples of letter key, name and number, so contact i's
        // number sits at i*3+2.
        compose(String.valueOf(controller.contacts.elementAt(selected * 3 + 2)), "");
      } else if (c.equals("编辑")) {
        openForm(F_EDIT_CONTACT, c, new String[] {AppStrings.fieldLabels[4], AppStrings.fieldLabels[5]},
            new String[] {String.valueOf(controller.contacts.elementAt(selected * 3 + 1)),
                String.valueOf(controller.contacts.elementAt(selected * 3 + 2))}, AppStrings.formCommands);
      } else {
        // Other labels on a contact remember its index and raise dialog 11.
        controller.selectedContact = selected;
        controller.showStatus(11, AppStrings.prompts[2], -1);
      }
    } else if (screenId == 11 || screenId == 15 || screenId == 18) {
      if (rows.size() == 0) {
        return;
      }
      // Every action here reads field 2 of the record as the request URL first.
      MainController.requestUrl = MainController.getField(row, 2);
      if (c.equals("浏览全书")) {
        // Browsing a book lists list 13 by the record's group id, field 4, with back returning to
        // list 11.
        listGroup = Integer.parseInt(MainController.getField(row, 4));
        listFilter = 2;
        title = MainController.getField(row, 1);
        listOrigin = 11;
        onRefresh((byte) 13);
      } else if (screenId == 11 || screenId == 15) {
        controller.requestOrder();
      } else {
        controller.requestCancel();
      }
    } else if (screenId == 12 || screenId == 13) {
      if (rows.size() == 0) {
        return;
      }
      if (screenId == 12) {
        // Field 1 of a group row is its id: opening lists its items with back returning here,
        // other labels store it as coverId and raise dialog 2.
        int book = Integer.parseInt(MainController.getField(row, 1));
        if (c.equals("打开")) {
          listGroup = book;
          title = MainController.getField(row, 2);
          listOrigin = 12;
          onRefresh((byte) 13);
        } else {
          MainController.coverId = book;
          controller.showStatus(2, AppStrings.prompts[1], -1);
        }
        return;
      }
      // Field 12 is the item's slot; a row holding the "*mark*" marker raises dialog 12, otherwise
      // block 0 opens at the top.
      int slot = Integer.parseInt(MainController.getField(row, 12));
      if (c.equals("打开")) {
        MainController.selectedResource = slot;
        if (row.indexOf("*mark*") != -1) {
          controller.showStatus(12, AppStrings.prompts[4], -1);
        } else {
          showBlock(0, 0);
        }
      } else {
        MainController.deleteSlot = slot;
        controller.showStatus(2, AppStrings.prompts[1], -1);
      }
    } else if (screenId == 16) {
      if (c.equals("上传")) {
        controller.requestPhonebookUpload();
      } else if (c.equals("下载")) {
        controller.requestPhonebookDownload();
      } else {
        // The remaining backup label shows the agreement text, returning to screen 16.
        showText(c, readAgreement(), (byte) 16);
      }
    } else if (screenId == 19) {
      // Any command on the user screen opens the two-field password form.
      openForm(F_PASSWORD, c, new String[] {AppStrings.fieldLabels[8], AppStrings.fieldLabels[9]},
          new String[] {"", ""}, AppStrings.formCommands);
    }
  }

  /** The controller's records behind the rows of list screen id, or null for other screens. */
  private static Vector source(int id) {
    switch (id) {
    case 5:
      return MainController.inboxMessages;
    case 6:
      return MainController.outboxMessages;
    case 11:
      return MainController.latestItems;
    case 12:
      return MainController.groupList;
    case 13:
      return MainController.filteredList;
    case 15:
      return MainController.searchResults;
    case 18:
      return MainController.serviceList;
    default:
      return null;
    }
  }

  private Object rowData(int i) {
    // Screens without a source vector return the display string itself, so field lookups on them
    // work on the displayed text.
    return source(screenId) != null ? source(screenId).elementAt(i) : rows.elementAt(i);
  }

  private void openItem(int item) {
    // On help screen 8 item 0 shows the agreement and any other item the about text, both
    // returning to 8.
    if (screenId == 8) {
      if (item == 0) {
        showText(AppStrings.helpItems[0], readAgreement(), (byte) 8);
      } else {
        showText(AppStrings.helpItems[1], AppStrings.aboutText, (byte) 8);
      }
      return;
    }
    if (tab == 0) {
      // SMS tab: item 0 starts an empty message, items 1, 2 and 3 open screens 5, 6 and 7 without
      // multi-select.
      if (item == 0) {
        clearCompose();
        compose("", "");
      } else {
        multiSelect = false;
        onRefresh((byte) (item + 4));
      }
    } else if (tab == 1) {
      title = AppStrings.resourceMenuItems[item];
      // Resource tab: item 0 is the latest list, 5 the search form, and the others filter by type,
      // item 2 onto group list 12 and the rest onto list 13.
      if (item == 0) {
        onRefresh((byte) 11);
      } else if (item == 5) {
        openForm(F_SEARCH, title, new String[] {AppStrings.fieldLabels[6]}, new String[] {""}, AppStrings.formCommands);
      } else {
        listFilter = item;
        listGroup = -1;
        listOrigin = 1;
        controller.filterByType((byte) item);
        onRefresh((byte) (item == 2 ? 12 : 13));
      }
    } else if (item == 0) {
      // Personal tab: items 0 to 2 are controller requests, any later item opens the backup
      // screen.
      controller.requestServices();
    } else if (item == 1) {
      controller.requestUserInfo();
    } else if (item == 2) {
      controller.requestPoints();
    } else {
      onRefresh((byte) 16);
    }
  }

  private void back() {
    switch (screenId) {
    case 3:
      // Leaving compose with text hands the message over and asks confirmAction(0); an empty draft
      // is discarded and the caller screen returns.
      if (text.length() > 0) {
        MainController.setMessage(recipients, text);
        controller.confirmAction((byte) 0);
      } else {
        clearCompose();
        onRefresh(defaultScreen);
      }
      return;
    case 5:
    case 6:
      // Right soft first leaves multi-select and only a second press leaves the list.
      if (multiSelect) {
        multiSelect = false;
        return;
      }
      break;
    case 9:
      onRefresh((byte) (activeTab == 0 ? 5 : 6));
      return;
    case 10:
      onRefresh(textReturn);
      return;
    case 13:
      onRefresh(listOrigin);
      return;
    case 14:
      hideNotify();
      String record = MainController.resourceRecords[MainController.selectedResource];
      if (viewKind.equals("t") && MainController.getField(record, 1).equals("2")) {
        int mark = record.indexOf("*mark*");
        if (mark != -1) {
          MainController.resourceRecords[MainController.selectedResource] = record.substring(0, mark);
        }
        controller.appendResource(MainController.selectedResource,
            "*mark*" + MainController.currentBlock + "*mark*" + scroll + "*mark*");
      }
      onRefresh((byte) 13);
      return;
    default:
      break;
    }
    if (screenId == 1) {
      // backgroundMode 0 hides the application by clearing the display; other modes raise dialog
      // 4.
      if (MainController.backgroundMode == 0) {
        Display.getDisplay(midlet).setCurrent(null);
      } else {
        controller.showStatus(4, AppStrings.prompts[0], -1);
      }
      return;
    }
    // Picks the tab owning the screen left: ids up to 9 except 4 and 8 give tab 0, 16 and up give
    // 2, 11 to 15 give 1, and 4, 8 and 10 keep the current tab.
    tab = screenId <= 9 && screenId != 4 && screenId != 8 ? 0 : screenId >= 16 ? 2 : screenId >= 11 ? 1 : tab;
    onRefresh((byte) 1);
  }

  private void compose(String to, String body) {
    // Remembers the caller as return screen, falling back to the main menu when coming from
    // compose itself, login or no screen.
    defaultScreen = screenId == 3 || screenId < 1 ? 1 : screenId;
    recipients = to;
    text = body;
    onRefresh((byte) 3);
  }

  private void openMessage(int index) {
    Vector box = source(screenId);
    String message = String.valueOf(box.elementAt(index));
    // An outbox message with field 2 "0" is reopened as a draft: removed from the box, the box
    // saved, and loaded into compose.
    if (screenId == 6 && MainController.getField(message, 2).equals("0")) {
      box.removeElementAt(index);
      controller.saveMessages((byte) 1);
      compose(MainController.getField(message, 3), MainController.getField(message, 5));
      draft = true;
      return;
    }
    // Opening an unread inbox message, field 2 "0", marks it "1" and saves the inbox before
    // showing it.
    if (screenId == 5 && MainController.getField(message, 2).equals("0")) {
      box.setElementAt(controller.replaceField(message, 2, "1"), index);
      controller.saveMessages((byte) 0);
    }
    activeTab = screenId == 5 ? 0 : 1;
    messageIndex = index;
    // Header lines carry the box label and field 3, then the label and field 4, then the body,
    // field 5, all wrapped to the screen.
    lines = wrap(AppStrings.messageLabels[activeTab] + MainController.getField(message, 3) + "\n"
        + AppStrings.messageLabels[2] + MainController.getField(message, 4) + "\n" + MainController.getField(message, 5));
    scroll = 0;
    onRefresh((byte) 9);
  }

  private void toggleMark(int i) {
    // removeElement returns false when the index was not marked, so each call flips that mark.
    if (!marks.removeElement(String.valueOf(i))) {
      marks.addElement(String.valueOf(i));
    }
  }

  /** Selects the first contact whose letter (byLetter) or name matches key. */
  private void findContact(String key, boolean byLetter) {
    // The first match wins; with no match the selection is left unchanged.
    for (int i = 0; i < controller.contacts.size() / 3; i++) {
      String value = String.valueOf(controller.contacts.elementAt(i * 3 + (byLetter ? 0 : 1)));
      if (byLetter ? value.equals(key) : value.indexOf(key) != -1) {
        selected = i;
        return;
      }
    }
  }

  private void showCover() {
    // True only when there are rows and the controller loaded the cover for the selected group's
    // id in field 1.
    coverLoaded = rows.size() > 0
        && controller.loadCover(Integer.parseInt(MainController.getField(String.valueOf(rowData(selected)), 1)));
  }

  private void showText(String heading, String body, byte from) {
    title = heading;
    textReturn = from;
    lines = wrap(body);
    scroll = 0;
    onRefresh((byte) 10);
  }

  private void scrollText(int step) {
    // Visible lines are the height between the two bars divided by the line height; with 30 lines
    // and 10 visible, scroll stays within 0..20.
    int visible = (getHeight() - 2 * barHeight()) / font.getHeight();
    int limit = Math.max(0, lines.size() - visible);
    scroll = Math.max(0, Math.min(limit, scroll + step));
  }

  private String readAgreement() {
    // Reads the bundled agreement byte by byte and decodes it as UTF-8; any failure yields an
    // empty text.
    try {
      InputStream in = getClass().getResourceAsStream(AppStrings.agreementFile);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
        out.write(b);
      }
      in.close();
      return new String(out.toByteArray(), "UTF-8");
    } catch (Exception ex) {
      return "";
    }
  }

  /** Shows screen id, rebuilt from the controller's data. */
  public final void onRefresh(byte id) {
    // Id 2 is shown as list 13, and 14 only repaints because showBlock builds that screen itself.
    if (id == 2) {
      id = 13;
    }
    if (id == 14) {
      repaint();
      return;
    }
    byte old = screenId;
    // Selection, menu and grid reset only on a real screen change, so refreshing the same screen
    // keeps the cursor, clamped below.
    if (id != old) {
      selected = 0;
      top = 0;
      menu = null;
      letterGrid = false;
    }
    screenId = id;
    Vector v = new Vector();
    switch (id) {
    case 0:
      // Prefills the login fields once from stored credentials, while the number is still empty,
      // unless the stored name is the literal tested here.
      if (!MainController.userName.equals("00000000") && loginNumber.length() == 0) {
        loginNumber = MainController.userName;
        loginPassword = MainController.password;
      }
      openForm(F_LOGIN, AppStrings.loginCommands[0], new String[] {AppStrings.fieldLabels[0], AppStrings.fieldLabels[1]},
          new String[] {loginNumber, loginPassword}, AppStrings.loginCommands);
      return;
    case 1:
      String[] items = tab == 0 ? AppStrings.smsMenuItems : tab == 1 ? AppStrings.resourceMenuItems
          : AppStrings.personalMenuItems;
      String[] shortcuts = tab == 0 ? AppStrings.shortcutLabels : tab == 1 ? AppStrings.menuInitials
          : AppStrings.managementInitials;
      for (int i = 0; i < items.length; i++) {
        // Each main-menu row is prefixed with the bracketed shortcut of the current tab.
        v.addElement("[" + shortcuts[i] + "] " + items[i]);
      }
      break;
    case 3:
      v.addElement(AppStrings.fieldLabels[2] + ":" + recipients);
      v.addElement(AppStrings.fieldLabels[3] + ":" + text);
      break;
    case 4:
      for (int i = 0; i < 5; i++) {
        v.addElement(AppStrings.settingLabels[i] + "< " + optionNames(i)[options[i]] + " >");
      }
      break;
    case 5:
    case 6:
      Vector box = source(id);
      for (int i = 0; i < box.size(); i++) {
        String m = String.valueOf(box.elementAt(i));
        // Field 2 "0" flags a message: a star in the inbox, a label in the outbox.
        String flag = MainController.getField(m, 2).equals("0")
            ? (id == 5 ? "*" : AppStrings.messageLabels[3] + " ") : "";
        v.addElement(flag + MainController.getField(m, 3) + " " + MainController.getField(m, 4) + " "
            + MainController.getField(m, 5));
      }
      break;
    case 7:
      for (int i = 0; i < controller.contacts.size() / 3; i++) {
        String letter = String.valueOf(controller.contacts.elementAt(i * 3));
        // Letter key "0" is displayed as "#", matching the grid cell that searches for it.
        v.addElement((letter.equals("0") ? "#" : letter) + " " + controller.contacts.elementAt(i * 3 + 1) + " "
            + controller.contacts.elementAt(i * 3 + 2));
      }
      break;
    case 8:
      for (int i = 0; i < AppStrings.helpItems.length; i++) {
        v.addElement(AppStrings.helpItems[i]);
      }
      break;
    case 11:
    case 12:
    case 15:
    case 18:
      Vector list = source(id);
      for (int i = 0; i < list.size(); i++) {
        // Group list 12 shows field 2 of each record, the other lists field 1.
        v.addElement(MainController.getField(String.valueOf(list.elementAt(i)), id == 12 ? 2 : 1));
      }
      break;
    case 13:
      // List 13 is re-filtered on every refresh, by group when one is set, otherwise by type.
      if (listGroup != -1) {
        controller.filterByGroup(listGroup);
      } else {
        controller.filterByType((byte) listFilter);
      }
      for (int i = 0; i < MainController.filteredList.size(); i++) {
        String r = String.valueOf(MainController.filteredList.elementAt(i));
        v.addElement((MainController.getField(r, 7).equals("1") ? AppStrings.messageLabels[4] + " " : "")
            + MainController.getField(r, 4) + " " + MainController.getField(r, 8));
      }
      break;
    case 16:
    case 19:
    case 20:
      // Reading screens re-wrap their text on each refresh but keep the scroll position unless the
      // screen changed.
      lines = wrap(id == 16 ? AppStrings.backupNotice : MainController.infoText);
      if (id != old) {
        scroll = 0;
      }
      break;
    default:
      break;
    }
    rows = v;
    // Keeps the selection on a row after the list shrinks: 5 rows with selected 4 becoming 4 rows
    // moves it to 3, and an empty list gives 0.
    if (selected >= rows.size()) {
      selected = Math.max(0, rows.size() - 1);
    }
    if (id == 12) {
      showCover();
    }
    // Takes the display only on a screen change or when nothing is shown.
    if (id != old || Display.getDisplay(midlet).getCurrent() == null) {
      Display.getDisplay(midlet).setCurrent(this);
    }
    repaint();
  }

  /**
   * Option names for setting i: 0 status, 1 proxy mode, 2 switch, 3 theme, 4 numbered choices.
   */
  private String[] optionNames(int i) {
    return i == 0 ? AppStrings.onlineStatus : i == 1 ? AppStrings.proxyModes : i == 2 ? AppStrings.switchOptions
        : i == 3 ? AppStrings.themeNames : AppStrings.numberedOptions;
  }

  public final void refreshInbox() {
    if (screenId == 5 || screenId == 6) {
      onRefresh(screenId);
    }
  }

  public final void refreshList() {
    multiSelect = false;
    marks.removeAllElements();
    // Clears multi-select and, from a message view, returns to the box it came from.
    onRefresh(screenId == 9 ? (byte) (activeTab == 0 ? 5 : 6) : screenId);
  }

  public final void refreshItems() {
    if (screenId == 12) {
      // The group list is re-filtered by type 2 before rebuilding.
      controller.filterByType((byte) 2);
    }
    onRefresh(screenId);
  }

  public final void refreshPhonebook() {
    if (screenId == 7) {
      onRefresh((byte) 7);
    }
  }

  public final void refreshContacts() {
    onRefresh((byte) 7);
  }

  public final void selectContact(int index) {
    // The index is applied after the refresh, which would otherwise reset it to 0 when arriving
    // from another screen.
    onRefresh((byte) 7);
    selected = index;
  }

  public final void clearCompose() {
    recipients = "";
    text = "";
    draft = false;
  }

  /** Opens block `block` of MainController.selectedResource, scrolled to `start`. */
  public final void showBlock(int block, int start) {
    // Dismisses any dialog and stops a running animation before the new block is loaded.
    controller.showStatus(-1, "", -1);
    hideNotify();
    String kind = controller.loadResource(MainController.selectedResource, block);
    // An empty kind from loadResource leaves the current screen unchanged.
    if (kind.equals("")) {
      return;
    }
    viewKind = kind;
    Vector v = new Vector();
    if (kind.equals("t")) {
      lines = wrap(MainController.textContent);
      scroll = 0;
      // Text opens at the top and then scrolls forward by start lines, clamped to the last page.
      scrollText(start);
    } else if (kind.equals("g")) {
      GifDecoder decoder = new GifDecoder();
      decoder.read(new ByteArrayInputStream(MainController.gifContent));
      frameCount = decoder.getFrameCount();
      frames = new Image[frameCount];
      for (int i = 0; i < frameCount; i++) {
        frames[i] = decoder.getFrame(i);
      }
      if (frameCount > 0) {
        // All frames are decoded up front; the delay of the first frame is used with a floor of
        // 100, so 40 becomes 100.
        frameDelay = Math.max(decoder.getDelay(0), 100);
        cachedImage = frames[0];
        animating = true;
        new AnimationThread(this).start();
      }
    } else if (kind.equals("c")) {
      for (int i = 0; i < MainController.splitParts.size(); i++) {
        v.addElement(MainController.getField(String.valueOf(MainController.splitParts.elementAt(i)), 3));
      }
    }
    rows = v;
    selected = 0;
    // Screen 14 is entered directly rather than through onRefresh, which only repaints for that
    // id.
    screenId = 14;
    menu = null;
    if (Display.getDisplay(midlet).getCurrent() != this) {
      Display.getDisplay(midlet).setCurrent(this);
    }
    repaint();
  }

  private void openForm(int mode, String heading, String[] labels, String[] values, String[] commandLabels) {
    formMode = mode;
    // Previous commands are removed one by one through the saved list before the form is rebuilt.
    for (int i = 0; i < formCommands.size(); i++) {
      formScreen.removeCommand((Command) formCommands.elementAt(i));
    }
    formCommands.removeAllElements();
    formScreen.deleteAll();
    formScreen.setTitle(heading);
    if (mode == F_LOGIN) {
      formScreen.append(new StringItem(null, AppStrings.activationPrompt));
    }
    for (int i = 0; i < labels.length; i++) {
      // Masks every field of the password form and the second field of the login form; message
      // text allows 500 characters, other fields 100.
      boolean secret = mode == F_PASSWORD || (mode == F_LOGIN && i == 1);
      formScreen.append(new TextField(labels[i], values[i], mode == F_TEXT ? 500 : 100,
          secret ? TextField.PASSWORD : TextField.ANY));
    }
    if (mode == F_SEARCH) {
      // The media-type choice is appended last, which is where commandAction reads it.
      formScreen.append(new ChoiceGroup(AppStrings.fieldLabels[7], ChoiceGroup.EXCLUSIVE, AppStrings.mediaTypes, null));
    }
    for (int i = 0; i < commandLabels.length; i++) {
      // The last label becomes the BACK command, and priorities follow creation order.
      Command c = new Command(commandLabels[i], i == commandLabels.length - 1 ? Command.BACK : Command.SCREEN, i + 1);
      formCommands.addElement(c);
      formScreen.addCommand(c);
    }
    formScreen.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(formScreen);
  }

  /** The n-th text field of the form. */
  private String field(int n) {
    // Only text fields are counted, so the login prompt and the choice group are skipped; the
    // value is trimmed and an index past the end gives an empty string.
    for (int i = 0; i < formScreen.size(); i++) {
      if (formScreen.get(i) instanceof TextField && n-- == 0) {
        return ((TextField) formScreen.get(i)).getString().trim();
      }
    }
    return "";
  }

  public void commandAction(Command c, Displayable d) {
    if (d == listScreen) {
      if (c == pickCommand) {
        // Appends the numbers of all checked contacts to the recipients, comma separated; both
        // picker commands then return to the canvas.
        for (int i = 0; i < listScreen.size(); i++) {
          if (listScreen.isSelected(i)) {
            recipients = recipients + (recipients.length() > 0 ? "," : "")
                + controller.contacts.elementAt(i * 3 + 2);
          }
        }
        onRefresh((byte) 3);
      }
      Display.getDisplay(midlet).setCurrent(this);
      return;
    }
    // Position of the command in openForm's order: 0 is the first label and the last is the back
    // command.
    int index = formCommands.indexOf(c);
    if (formMode == F_LOGIN) {
      // Login fields are kept even when leaving; index 3 exits, any other index goes to the
      // controller as the request type.
      loginNumber = field(0);
      loginPassword = field(1);
      if (index == 3) {
        midlet.exitApp();
        return;
      }
      Display.getDisplay(midlet).setCurrent(this);
      controller.accountRequest((byte) index, loginNumber, loginPassword);
      return;
    }
    // The second recipient command keeps the typed text and opens the contact picker.
    if (formMode == F_RECIPIENTS && index == 1) {
      recipients = field(0);
      listScreen.deleteAll();
      for (int i = 0; i < controller.contacts.size() / 3; i++) {
        listScreen.append(controller.contacts.elementAt(i * 3 + 1) + " " + controller.contacts.elementAt(i * 3 + 2), null);
      }
      listScreen.setTitle(AppStrings.smsMenuItems[3]);
      Display.getDisplay(midlet).setCurrent(listScreen);
      return;
    }
    Display.getDisplay(midlet).setCurrent(this);
    // Only the first command applies the form; every other one just returns to the canvas.
    if (index != 0) {
      return;
    }
    switch (formMode) {
    case F_TEXT:
      text = field(0);
      break;
    case F_RECIPIENTS:
      recipients = field(0);
      break;
    case F_EDIT_CONTACT:
      // Each removal shifts the rest down, so three removals at the same position drop the
      // contact's whole triple before the edited one is added.
      controller.contacts.removeElementAt(selected * 3);
      controller.contacts.removeElementAt(selected * 3);
      controller.contacts.removeElementAt(selected * 3);
      controller.addContact(field(0), field(1));
      return;
    case F_CONTACT:
      controller.addContact(field(0), field(1));
      return;
    case F_FIND:
      String key = field(0);
      // A single character is uppercased and, when it is an ASCII letter, matched as a letter key;
      // anything else matches as part of a name, so "b" finds key "B" and "7" searches names.
      findContact(key.length() == 1 ? key.toUpperCase() : key, key.length() == 1 && Character.isLetter(key.charAt(0))
          && key.charAt(0) < 128);
      break;
    case F_SEARCH:
      controller.requestSearch(field(0),
          String.valueOf(((ChoiceGroup) formScreen.get(formScreen.size() - 1)).getSelectedIndex() + 1));
      return;
    case F_PASSWORD:
      // The second field is passed first.
      controller.requestPasswordChange(field(1), field(0));
      return;
    default:
      break;
    }
    // Text, recipient and find edits fall through to rebuild the current screen.
    onRefresh(screenId);
  }

  private int theme() {
    // Any stored theme outside 0..2 falls back to the first theme.
    return MainController.theme >= 0 && MainController.theme < 3 ? MainController.theme : 0;
  }

  private int barHeight() {
    return font.getHeight() + 2;
  }

  /**
   * Breaks before the character that would overflow width minus 6 and at each newline, so two
   * newlines in a row give an empty line; null gives no lines.
   */
  private Vector wrap(String s) {
    Vector out = new Vector();
    int width = getWidth() - 6;
    StringBuffer line = new StringBuffer();
    for (int i = 0; s != null && i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\n' || font.stringWidth(line.toString() + ch) > width) {
        out.addElement(line.toString());
        line.setLength(0);
        if (ch == '\n') {
          continue;
        }
      }
      line.append(ch);
    }
    if (line.length() > 0) {
      out.addElement(line.toString());
    }
    return out;
  }

  /**
   * Titles come from the menu and command arrays matching each screen; content shows field 4 of
   * its record, and other screens the stored title.
   */
  private String screenTitle() {
    switch (screenId) {
    case 1:
      return AppStrings.mainMenuItems[tab];
    case 3:
      return AppStrings.smsMenuItems[0];
    case 4:
      return AppStrings.mainMenuCommands[1];
    case 5:
    case 6:
    case 7:
      return AppStrings.smsMenuItems[screenId - 4];
    case 8:
      return AppStrings.mainMenuCommands[2];
    case 9:
      return AppStrings.smsMenuItems[activeTab + 1];
    case 11:
      return AppStrings.resourceMenuItems[0];
    case 12:
      return AppStrings.resourceMenuItems[2];
    case 14:
      return MainController.getField(MainController.resourceRecords[MainController.selectedResource], 4);
    case 15:
      return AppStrings.resourceMenuItems[5];
    case 16:
      return AppStrings.personalMenuItems[3];
    case 18:
    case 19:
    case 20:
      return AppStrings.personalMenuItems[screenId - 18];
    default:
      return screenId == 0 ? AppStrings.loginCommands[0] : title;
    }
  }

  /**
   * Drawing order sets the layering: body, letter grid, option menu, then status dialog, with the
   * soft labels drawn last.
   */
  protected void paint(Graphics g) {
    int[] color = THEMES[theme()];
    int w = getWidth();
    int h = getHeight();
    int fh = font.getHeight();
    int bar = barHeight();
    g.setFont(font);
    g.setColor(color[0]);
    g.fillRect(0, 0, w, h);
    g.setColor(color[1]);
    g.fillRect(0, 0, w, bar);
    g.fillRect(0, h - bar, w, bar);
    g.setColor(color[4]);
    g.drawString(screenTitle(), w / 2, 1, Graphics.TOP | Graphics.HCENTER);
    int y = bar + 2;
    // Lines that fit between the bars, minus a small margin.
    int visible = (h - 2 * bar - 4) / fh;
    g.setColor(color[2]);
    if (screenId == 0) {
      g.drawString(AppStrings.activationPrompt, 2, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(AppStrings.fieldLabels[0] + ":" + loginNumber, 2, y + fh, Graphics.TOP | Graphics.LEFT);
    } else if (screenId == 9 || screenId == 10 || screenId == 16 || screenId == 19 || screenId == 20
        || (screenId == 14 && viewKind.equals("t"))) {
      for (int i = scroll; i < lines.size() && i < scroll + visible; i++) {
        g.drawString(String.valueOf(lines.elementAt(i)), 3, y + (i - scroll) * fh, Graphics.TOP | Graphics.LEFT);
      }
    } else if (screenId == 14 && !viewKind.equals("c")) {
      Image image = viewKind.equals("i") ? MainController.imageContent : cachedImage;
      if (image != null) {
        g.drawImage(image, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
    } else {
      if (screenId == 1) {
        // The main menu draws its three tabs as one row above the list, which costs one visible
        // list row.
        for (int i = 0; i < 3; i++) {
          g.setColor(i == tab ? color[3] : color[0]);
          g.fillRect(i * w / 3, y, w / 3, fh);
          g.setColor(color[2]);
          g.drawString(AppStrings.mainMenuItems[i], i * w / 3 + w / 6, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += fh + 2;
        visible--;
      }
      if (screenId == 12 && coverLoaded && MainController.coverImage != null) {
        g.drawImage(MainController.coverImage, w - 2, y, Graphics.TOP | Graphics.RIGHT);
      }
      // paint owns top, moving it just enough to keep the selected row visible.
      if (selected < top) {
        top = selected;
      } else if (selected >= top + visible) {
        top = selected - visible + 1;
      }
      // Empty lists show a prompt, except the main menu and settings, whose rows are fixed.
      if (rows.size() == 0 && screenId != 1 && screenId != 4) {
        g.drawString(AppStrings.prompts[5], w / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      for (int i = top; i < rows.size() && i < top + visible; i++) {
        int ry = y + (i - top) * fh;
        if (i == selected) {
          g.setColor(color[3]);
          g.fillRect(0, ry, w, fh);
        }
        g.setColor(color[2]);
        // Each of the first 40 rows is prefixed with one character of circledNumbers, and a mark
        // sign is added before it when marked in multi-select.
        String number = i < 40 ? AppStrings.circledNumbers.substring(i, i + 1) : "";
        String mark = multiSelect && marks.contains(String.valueOf(i)) ? "√" : "";
        g.drawString(mark + number + rows.elementAt(i), 2, ry, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (screenId == 7 && letterGrid) {
      int cw = w / 7;
      // The grid fills the four text rows just above the bottom bar.
      int gy = h - bar - 4 * fh;
      for (int i = 0; i < 28; i++) {
        g.setColor(i == letterCell ? color[3] : color[1]);
        g.fillRect((i % 7) * cw, gy + (i / 7) * fh, cw - 1, fh - 1);
        g.setColor(color[4]);
        g.drawString(AppStrings.alphabetIndex[i / 7][i % 7], (i % 7) * cw + cw / 2, gy + (i / 7) * fh,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
    // The left label shows only where the screen has a menu, with a separate label for settings;
    // the right label on the main menu depends on backgroundMode.
    String left = commands() != null ? AppStrings.softLabels[0] : screenId == 4 ? AppStrings.softLabels[5] : "";
    String right = screenId == 1 ? AppStrings.softLabels[MainController.backgroundMode == 0 ? 7 : 4] : AppStrings.softLabels[1];
    if (menu != null) {
      int mh = menu.length * fh;
      g.setColor(color[1]);
      g.fillRect(0, h - bar - mh - 2, w * 2 / 3, mh + 2);
      for (int i = 0; i < menu.length; i++) {
        if (i == menuIndex) {
          g.setColor(color[3]);
          g.fillRect(1, h - bar - mh - 1 + i * fh, w * 2 / 3 - 2, fh);
        }
        g.setColor(color[4]);
        g.drawString(menu[i], 3, h - bar - mh - 1 + i * fh, Graphics.TOP | Graphics.LEFT);
      }
      left = AppStrings.softLabels[2];
      right = AppStrings.softLabels[1];
    }
    if (statusState != -1) {
      Vector message = wrap(statusText);
      // The dialog box holds the wrapped message plus one extra row for the progress bar or
      // marker, centred vertically.
      int bh = (message.size() + 1) * fh + 6;
      int by = (h - bh) / 2;
      g.setColor(color[1]);
      g.fillRect(8, by, w - 16, bh);
      g.setColor(color[4]);
      g.drawRect(8, by, w - 17, bh - 1);
      for (int i = 0; i < message.size(); i++) {
        g.drawString(String.valueOf(message.elementAt(i)), w / 2, by + 3 + i * fh, Graphics.TOP | Graphics.HCENTER);
      }
      int barY = by + 3 + message.size() * fh + fh / 2;
      if (statusState == 100) {
        g.drawRect(12, barY, w - 25, 4);
        // State 100 draws a progress bar; with width 176 and progress 50 the fill is 151*50/100 =
        // 75 pixels.
        g.fillRect(12, barY, (int) ((w - 25) * MainController.progress / 100), 4);
      } else if (scrollImage != null && (statusState == 0 || statusState == 101 || statusState == 102
          || statusState == -2)) {
        // The marker stays inside the box, its offset clamped to width minus 48.
        g.drawImage(scrollImage, 12 + Math.min(scrollOffset, w - 48), barY, Graphics.TOP | Graphics.LEFT);
      }
      // Soft labels follow the states handleKey accepts, with their own labels for states 3, 5 and
      // 10.
      left = statusState == 3 ? AppStrings.softLabels[6] : statusState == 10 ? AppStrings.softLabels[4]
          : statusState >= 2 && statusState <= 13 && statusState != 8 ? AppStrings.softLabels[2] : "";
      right = statusState == 3 ? AppStrings.softLabels[4] : statusState == 5 ? AppStrings.softLabels[1]
          : statusState == 0 || statusState == 101 || (statusState >= 2 && statusState <= 13
          && statusState != 8 && statusState != 10) ? AppStrings.softLabels[3] : "";
    }
    g.setColor(color[4]);
    g.drawString(left, 2, h - bar + 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(right, w - 2, h - bar + 1, Graphics.TOP | Graphics.RIGHT);
  }
}
