// The MIDlet class used to start the game in MicroEmulator 2.0.4 (README, tests).
// That emulator's Display.setCurrent calls the new displayable's showNotify before it makes it
// current; Game.showNotify calls serviceRepaints, which then reads the size of a current
// displayable that is still null and kills the emulator's event thread. A plain Form made
// current first gives that call a displayable to read. X and Game are used as they are.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class Launcher extends X {

  public void startApp() {
    if (game == null) {
      Display.getDisplay(this).setCurrent(new Form(""));
    }
    super.startApp();
  }
}
