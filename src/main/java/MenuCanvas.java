/*
 * Menu canvas that paints nothing and responds only to two commands: the left command starts
 * action 2 and the right command starts action 1, each by launching a new thread that runs a
 * KeyPulseTask for this canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MenuCanvas extends Canvas implements CommandListener
{
   static int action;
   MenuCanvas()
   {

   }

   public synchronized void commandAction(Command c, Displayable s)
   {
	   // Any exception from launching the task is printed and swallowed, so the command handler
	   // always returns normally.
	   try
      {
      if (c == GameConstants.getLeftCommand())
      {
         startGame(2);
      }
      else if (c == GameConstants.getRightCommand())
      {
         startGame(1);
      }
      }
      catch (Exception b)
      {
          b.printStackTrace();
      }
   }
   public void startGame(int action)
   {
     // The parameter shadows the static field, so the assignment must name the class; the value is
     // set before the thread starts.
     MenuCanvas.action = action;
      KeyPulseTask keyTask = new KeyPulseTask(this);
      Thread t = new Thread ( keyTask );
      t.start();
   }
   
   protected void paint(Graphics p)
   {

   }																														
}
