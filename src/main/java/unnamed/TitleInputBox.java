/*
 * Asks for a test title of up to 255 characters and passes it, with its HttpTestCase, to
 * ConnClient.handleTitleTextSelected. Save passes the typed text. Cancel, or any other command,
 * passes an empty string, so the handler is called either way.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TitleInputBox extends TextBox implements CommandListener {

    private HttpTestCase testCase;

    public TitleInputBox(HttpTestCase testCase) {
        super("Input test title", "", 255, TextField.INITIAL_CAPS_SENTENCE);
        addCommand(new Command("Save", Command.OK, 0));
        addCommand(new Command("Cancel", Command.CANCEL, 0));
        setCommandListener(this);
        this.testCase = testCase;
    }

    public final void commandAction(Command command,
            Displayable displayable) {

        String input = null;
        if (command.getCommandType() == Command.OK) {
            input = getString();
        } else {
            input = "";
        }
        ConnClient.getInstance().handleTitleTextSelected(input, testCase);
    }
}
