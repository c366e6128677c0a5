import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class TextForm extends Form implements CommandListener {
	   private String text = "";
	   private Displayable previous = null;
	   
	   public TextForm(String title, String text, Displayable previous) {
		   super (title);

		   this.text = text;
		   this.previous = previous;
		   
		   buildForm();
	   }

	   /**
	    * Only CANCEL is handled. It goes back to the previous screen through the MIDlet's display.
	    */
	   public void commandAction(Command c, Displayable s) {
	       if (c.getCommandType() == Command.CANCEL) {
	           Display.getDisplay(Vampire.getInstance()).setCurrent(previous);
	       }
	   }
	   private void buildForm() {
		   // A null text is shown as "null".
		   append (String.valueOf(text));
		   addCommand(new Command ("返回", Command.CANCEL, 1));
		   setCommandListener(this);
	   }
	}
