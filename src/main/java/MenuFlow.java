/*
 * Builds each menu as an implicit List whose entries follow itemTexts one to one, so commandAction
 * maps the selected index back to a text id and switches on it. A choice either hands control back
 * to the canvas with a code in Storage.event, rebuilds a menu, opens the score board or exits. The
 * constructor stores this object in Storage so Storage.enterState can open its screens.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The framework's menu screens: screen 2 is the main menu, screen 1 the options. Each item is a
 * text of the game's text file, and its text id says what the item does.
 */
public final class MenuFlow implements CommandListener {
	/**
	 * Each constant is both a line number in the text file and the action of the item showing that
	 * text.
	 */
	private static final int CONTINUE = 0;
	private static final int NEW_GAME = 1;
	private static final int HIGH_SCORES = 2;
	private static final int OPTIONS = 8;
	private static final int EXIT = 11;
	private static final int SOUND_ON = 12;
	private static final int SOUND_OFF = 13;
	private static final int RESET = 14;
	private static final int BACK = 15;
	private static final int TITLE = 101;

	private final GameMIDlet midlet;
	private int screen;
	private List list;
	private int[] itemTexts;

	public MenuFlow(GameMIDlet midlet) {
		this.midlet = midlet;
		Storage.menuFlow = this;
	}

	public final void showScreen(int screen) {
		this.screen = screen;
		if (screen == 1) {
			// With setting 3 at 0 the option reads SOUND_ON, otherwise SOUND_OFF.
			this.itemTexts = new int[] {Storage.getSetting(3) == 0 ? SOUND_ON : SOUND_OFF, RESET, BACK};
			this.list = newList(OPTIONS);
		} else {
			// Continue is offered only while a match can be resumed.
			if (Storage.getSetting(7) == 0) {
				this.itemTexts = new int[] {CONTINUE, NEW_GAME, OPTIONS, HIGH_SCORES, EXIT};
			} else {
				this.itemTexts = new int[] {NEW_GAME, OPTIONS, HIGH_SCORES, EXIT};
			}
			// Any screen number other than 1 builds the main menu.
			this.list = newList(TITLE);
		}
		this.midlet.show(this.list);
	}

	private List newList(int title) {
		List menu = new List(Resources.getText(title), Choice.IMPLICIT);
		for (int index = 0; index < this.itemTexts.length; ++index) {
			menu.append(Resources.getText(this.itemTexts[index]), null);
		}
		menu.setCommandListener(this);
		return menu;
	}

	public final void commandAction(Command command, Displayable displayable) {
		int index = this.list.getSelectedIndex();
		// A negative index means nothing is selected, so the command is ignored.
		if (index < 0) {
			return;
		}
		switch (this.itemTexts[index]) {
			case CONTINUE:
			case NEW_GAME:
				Storage.event = 9;
				// This is the list index, not the text id: with Continue offered, Continue is 0
				// and New game 1; without it, New game is 0.
				Storage.selectedItem = index;
				this.midlet.showCanvas();
				break;
			case OPTIONS:
				showScreen(1);
				break;
			case HIGH_SCORES:
				this.midlet.scoreBoard.show(0);
				break;
			case EXIT:
				this.midlet.exit();
				break;
			case SOUND_ON:
			case SOUND_OFF:
				// Toggles setting 3 between 0 and 1 and stores it, then rebuilds the options so
				// the label reads the new value.
				Storage.storeSetting(3, Storage.getSetting(3) == 0 ? 1 : 0);
				this.midlet.refreshSound();
				showScreen(1);
				break;
			case RESET:
				Storage.event = 12;
				this.midlet.showCanvas();
				break;
			default:
				// BACK, and any other text id, return to the main menu.
				showScreen(2);
				break;
		}
	}
}
