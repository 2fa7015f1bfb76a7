/*
 * Runs the application as a MIDlet: startApp creates and starts one Game canvas on first launch
 * and shows it on every launch, pauseApp pauses it, and destroyApp asks the game to quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBLOK extends MIDlet {
   public static GloftBLOK instance;
   private static Game canvas;

   public GloftBLOK() {
      instance = this;
   }

   public final void startApp() {
      if(canvas == null) {
         canvas = new Game(this, Display.getDisplay(this));
         canvas.start();
      }

      Display.getDisplay(instance).setCurrent(canvas);
      canvas.show();
   }

   public final void pauseApp() {
      canvas.pause();
   }

   public final void destroyApp(boolean unconditional) {
      if(canvas != null) {
         Game.requestQuit();
      }

   }
}
