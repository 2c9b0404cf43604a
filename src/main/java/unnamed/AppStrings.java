/*
 * Holds the app's user-facing text as public static fields: an about text, menu labels with
 * one-character shortcut labels, setting and option labels, per-screen command lists, soft-key
 * labels, field labels and prompts. The only value built from other fields is aboutText, and it is
 * built once when the class initializes. None of the fields is final, so any class can reassign a
 * label or replace a whole array at runtime.
 */
package unnamed;

public final class AppStrings {
  public static String version = "452";
  public static String activationPrompt = "请使用您注册的手机号进行激活";
  /**
   * Forty characters in three runs: parenthesized numbers 1 to 20, circled numbers 1 to 10, and
   * parenthesized ideographic numbers 1 to 10.
   */
  public static String circledNumbers = "⑴⑵⑶⑷⑸⑹⑺⑻⑼⑽⑾⑿⒀⒁⒂⒃⒄⒅⒆⒇①②③④⑤⑥⑦⑧⑨⑩㈠㈡㈢㈣㈤㈥㈦㈧㈨㈩";
  /**
   * Concatenated once during class initialization; version is declared above, so its initial value
   * is embedded, and reassigning version later leaves this text unchanged.
   */
  public static String aboutText
      = "星河通是星河网自主研发的基于GPRS网络,在手机端使用的综合应用软件。它集手机短信、资讯、小说、笑话等各种资源的订阅、下"
      + "载、阅读等多项人性化服务于一身。通过星河通可随时随地一键式简单、快捷操作，从而享受到最全面、最优化、最新潮的"
      + "无线互联网综合服务。\n"
      + "1.您如没有密码，则需点击“获取密码”按钮，随后将收到由系统发送的短信，将短信中的密码填入密码框即可使用（请妥善保管密"
      + "码。您登陆软件后，请及时在“个人管理/用户管理”中修改您的密码）\n"
      + "2.登陆客户端后，选择写短信息=>添加=>输入电话号码或增加收件人=>确定=>移动光标到正文=>选项=>编辑正文或添加表情=>确"
      + "定=>发送\n"
      + "3.登陆星河网(www.portal.example)后，即可享受资讯、书籍、笑话等各种海量资源的订阅及下载服务，还可使用客户端软件内资源库"
      + "下的最新推荐或搜索功能,进行资源的下载与订阅。\n"
      + "友情提示：使用此软件将产生GPRS流量费用，建议您办理流量的优惠套餐，详咨询当地运营商。\n"
      + "如需帮助，请致电24小时客服热线：400－000－0000\n"
      + "软件名称：星河通\n"
      + "版本号：" + version + "\n"
      + "版权所有：示例科技有限公司\n"
      + "公司网址：www.portal.example\n";
  public static String backupNotice = "本功能可将本机中的电话簿上传至星河网站备份或下载更新，请遵守《星河网网络服务使用协议》。";

  /*--------------------增加菜单功能 string 开始---------------------*/
  /*--------------------主菜单 string 开始----------------------*/
  public static String[] mainMenuItems = new String[] {
      "短信息", "资源库", "个人管理"}; //主菜单三个选项文案
  //增加短信息的子菜单
  public static String[] smsMenuItems = new String[] {
      "写信息", "收件箱", "发件箱", "电话本"};
  //增加资源库的子菜单
  public static String[] resourceMenuItems = new String[] {
      "最新推荐", "资讯", "书籍", "笑话", "点石成金", "搜索"};
  //增加个人管理的子菜单
  public static String[] personalMenuItems = new String[] {
      "业务管理", "用户管理", "积分管理", "电话本备份"};
  /**
   * One character for each smsMenuItems entry, in the same order; here each is the first character
   * of that entry.
   */
  public static String[] shortcutLabels = new String[] {"写", "收", "发", "电"};
  /**
   * Five setting labels, each ending with a colon.
   */
  public static String[] settingLabels = new String[] {
          "客户端状态:", "网络接入方式:", "后台运行:", "主题方案:", "系统声音:"};
  /**
   * This and the option arrays below give every option label a trailing box glyph.
   */
  public static String[] onlineStatus = new String[] {"在线□", "离线□"};
  public static String[] proxyModes = new String[] {"使用代理□", "直连□"};
  public static String[] switchOptions = new String[] {"开启□", "关闭□"};
  public static String[] numberedOptions = {"①□", "②□", "③□"};
  public static String[] themeNames = new String[] {"科幻□", "古典□", "金属□"};
  /**
   * Four rows of seven make 28 cells: the 26 letters A to Z in order, then # and *.
   */
  public static String[][] alphabetIndex=new String[][]{
    {"A", "B", "C", "D", "E", "F", "G"},
    {"H", "I", "J", "K", "L", "M", "N"},
    {"O", "P", "Q", "R", "S", "T", "U"},
    {"V", "W", "X", "Y", "Z", "#", "*"}
  };

  /*--------------------主菜单 快捷键名字-------------------*/
  public static String[] menuInitials = new String[] {"新", "资", "书", "笑", "金", "搜"};
  /*--------------------资源库 快捷键名字------------------*/
  public static String[] mediaTypes = new String[] {"资讯", "书籍", "笑话"};
  /*--------------------个人管理 快捷键名字---------------*/
  public static String[] managementInitials = new String[] {"业", "户", "分", "备"};

  /*--------------------增加菜单功能 string 结束---------------------*/

  public static String[] contentTypes = {"资讯", "书籍", "笑话", "广告"};
  /**
   * Two entries; the second has the same text as one of the mainMenuCommands labels.
   */
  public static String[] helpItems = {"阅读协议", "软件帮助"};
    
  /**
   * Each array from here through syncCommands lists the option labels for one screen or item type.
   */
  public static String[] mainMenuCommands = {"确定", "系统设置", "软件帮助", "手机星河网", "退出"};
  public static String[] composeCommands = {"编辑", "增加收件人", "发送"};
  public static String[] draftCommands = {"编辑", "增加收件人", "发送", "删除"};
  public static String[] contactCommands = {"搜索", "写信息", "添加联系人", "编辑", "删除"};
  public static String[] messageCommands = {"打开", "回复", "转发", "删除", "多选删除"};
  public static String[] inboxCommands = {"打开", "转发", "删除", "多选删除"};
  public static String[] markCommands = {"删除", "标记", "全部标记"};
  public static String[] unmarkCommands = {"删除", "标记", "取消全选"};
  public static String[] replyCommands = {"回复", "转发", "删除", "存入电话本"};
  public static String[] forwardCommands = {"转发", "删除"};
  public static String[] downloadCommands = {"点击下载", "返回"};
  public static String[] subscribeCommands = {"订阅业务", "返回"};
  public static String[] bookCommands = {"点击下载", "浏览全书", "返回"};
  /**
   * This and the four arrays after it hold the same two labels but are separate array objects, so
   * changing an element in one leaves the others as they are.
   */
  public static String[] openDeleteItemCommands = {"打开", "删除"};
  public static String[] openDeleteEntryCommands = {"打开", "删除"};
  public static String[] openDeleteFileCommands = {"打开", "删除"};
  public static String[] openDeleteRecordCommands = {"打开", "删除"};
  public static String[] openDeleteTaskCommands = {"打开", "删除"};
  public static String[] unsubscribeCommands = {"退订业务", "返回"};
  public static String[] deleteTaskCommands = {"删除任务", "返回"};
  public static String[] syncCommands = {"上传", "下载", "保密协议"};
  /*--------------------画布 string---------------------*/
  public static String[] softLabels = {"选项", "返回", "确定", "取消", "退出", "保存", "升级", "后台"};
  public static String[] loginCommands = {"登录", "注册", "获取密码", "退出"};
  public static String[] formCommands = {"确定", "返回"};
  public static String[] recipientCommands = {"确定", "电话本", "返回"};
  public static String[] userCommands = {"修改密码"};
  /**
   * Eleven labels; inserting or removing one shifts the position of every label after it.
   */
  public static String[] fieldLabels = {"手机号", "密码", "收件人", "内容", "姓名", "号码", "关键字", "类型", "原密码", "新密码", "姓名或字母"};
  /**
   * Six prompts; the last is shown as plain text rather than a question.
   */
  public static String[] prompts = {"是否退出?", "确定删除?", "删除该联系人?", "使用手机短信发送?", "是否从书签处继续阅读?", "暂无内容"};
  public static String[] messageLabels = {"发件人:", "收件人:", "时间:", "未发送", "新"};
  public static String portalHome = "http://wap.vms-portal.example/";
  public static String agreementFile = "/res/agreement.txt";
  /**
   * Every member is static, so an instance carries no state of its own.
   */
  public AppStrings() {}
}
