import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Vampire extends MIDlet {
  private static boolean isMasTrialStarted = false;
  private static Vampire instance = null;

  Display display = Display.getDisplay(this);

  DraculaCanvas gameCanvas;

  protected void startApp() throws MIDletStateChangeException {
    // The trial check runs once per process, so resuming after a pause skips it. If the trial has
    // expired, startApp returns without showing the canvas.
    if (!isMasTrialStarted) {
      if (com.fourthpass.billing.midp.TrialOnLaunches.expirationOnLaunches(this)) {
        return;
      }
      isMasTrialStarted = true;
      com.fourthpass.billing.midp.TrialOnLaunches.setIsCheckedExpiration();
    }
    mas_startAppienwpkdoz();
  }

  public void exit() {
    destroyApp(false);
    notifyDestroyed();
  }

  protected void destroyApp(boolean unconditional) {
  }

  protected void pauseApp() {
    if (gameCanvas != null && (gameCanvas.gameState == 5 || gameCanvas.gameState == 11))
      gameCanvas.pauseGame();
  }

  public void mas_startAppienwpkdoz() {
    // The canvas is built once and reused on every later resume.
    if (gameCanvas == null)
      gameCanvas = new DraculaCanvas(this);
    gameCanvas.repaint();
    display.setCurrent(gameCanvas);
  }

  /** 获取程序实例 */
  public static Vampire getInstance() {
    return instance;
  }

  public Vampire() {
    // getInstance returns null until this constructor has run.
    instance = this;
  }
}
