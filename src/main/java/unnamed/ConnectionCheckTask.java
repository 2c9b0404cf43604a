/*
 * Timer task that, on each run, returns early when MainController reports busy, responseReady or
 * needCoverDownload, or when userName ends in eight zeros; otherwise it calls controller.startScan
 * while resumePoint is -1 and only logs for any other value.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 检查连接状况
 */
public final class ConnectionCheckTask extends TimerTask {

  private MainController controller;
  private int resumePoint = -1;

  ConnectionCheckTask(MainController controller) {
    this.controller = controller;
  }

  public final void run() {
    if(MainController.busy){
      System.out.println("systemBusy return!");
      return;
    }
    if(MainController.responseReady || MainController.needCoverDownload){ //正在收短信或有下载任务时，不执行连接检查。
      return;
    }
    if (MainController.busy) {
      return;
    }
    if (MainController.userName.endsWith("00000000")) {
      System.out.println("未激活返回!");
      return;
    }
    if (resumePoint == -1) {
      controller.startScan();
    } else {
      System.out.println("断点续传");
    }
  }
}
