/*
 * Progress form with a non-interactive gauge of maximum 1 and a Cancel command whose handler does
 * nothing. Each time a form is built, the static cancelCommand is replaced by a new Command. The
 * static initializer builds one form and then sets cancelCommand to null, so it stays null until
 * another ProgressForm is built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ProgressForm extends Form implements CommandListener {
    public static Command cancelCommand;
    public Gauge gauge;

    static{
        // Builds one form at class load, then clears the command it set
        new ProgressForm();
        ProgressForm.cancelCommand = null;
    }

    public ProgressForm() {
        super("Progress");
        this.gauge = new Gauge("", false, 1, 0);
        try {
            this.buildUi();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private void buildUi() throws Exception {
        System.out.println("in jbinit");
        this.append(this.gauge);
        ProgressForm.cancelCommand = new Command("Cancel", Command.SCREEN, 0);
        this.addCommand(ProgressForm.cancelCommand);
        this.setCommandListener(this);
    }
}
