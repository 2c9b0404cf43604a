/*
 * Boots the app: the constructor creates a MainCanvas and a MainController and links each to the
 * other. startApp either just shows and repaints the canvas, or, when MainController.userName is
 * empty, runs the full load-and-start sequence.
 */
package evrinor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.MainController;

public class VMSMidlet extends MIDlet {
  private MainCanvas canvas;
  private MainController controller;

  
  public VMSMidlet() {
    Display.getDisplay(this).getCurrent();
	canvas =new MainCanvas(this);
    controller=new MainController(this);
    
    controller.setCanvas(canvas);
    canvas.setController(controller);
    
  }
  
  protected void startApp() {
	  if(!MainController.userName.equals("")){ //不需要激活
	        Display.getDisplay(this).setCurrent(canvas);
	        canvas.repaint();
	  }else{ //需要激活
		  	Display.getDisplay(this).setCurrent(canvas);
		    controller.loadOptions();
		    canvas.start();
		    controller.loadUserInfo();
		    controller.start();
	  }  
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean needDestroy) {}

  public final void exitApp() {
    // destroyApp is called first because the platform does not call it after notifyDestroyed,
    // which puts the MIDlet in the destroyed state.
    destroyApp(false);
    notifyDestroyed();
  }

}
