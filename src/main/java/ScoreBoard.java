import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The high-score board: the best scores of each table, best first, saved in the record store
 * "scores". The game's ScoreFormatter names each table and writes each value.
 */
public final class ScoreBoard implements CommandListener {
	private static final String STORE = "scores";
	private static final int ROWS = 5;
	/**
	 * Text id of the back command's label.
	 */
	private static final int BACK = 15;

	private final GameMIDlet midlet;
	private int[][] scores;
	/**
	 * The event reported to Storage when the board closes.
	 */
	public int returnEvent;

	public ScoreBoard(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	private void load() {
		// One table per row of the pair table. The record holds ROWS ints per table, in table
		// order, with no header.
		int tables = this.midlet.getPairTable().length;
		this.scores = new int[tables][ROWS];
		DataInputStream in = Storage.openInput(STORE);
		if (in != null) {
			try {
				for (int table = 0; table < tables; ++table) {
					for (int row = 0; row < ROWS; ++row) {
						this.scores[table][row] = in.readInt();
					}
				}
				in.close();
			} catch (Exception ex) {
				// A short or corrupt record leaves the remaining rows empty.
			}
		}
	}

	/**
	 * Enters values[0] into table `table` when it beats a score there; returns 1 when it did.
	 */
	public final int submitScore(int table, int[] values, String name) {
		// Reloads so that the insert starts from what is stored.
		load();
		int[] rows = this.scores[table];
		// Rows run best first, and empty rows are 0, so only values above 0 ever enter. A tie goes
		// below the equal score.
		for (int row = 0; row < ROWS; ++row) {
			if (values[0] > rows[row]) {
				// Shifts the rows below down one place and drops the last. {500, 400, 300, 200,
				// 100} plus 450 gives {500, 450, 400, 300, 200}.
				System.arraycopy(rows, row, rows, row + 1, ROWS - row - 1);
				rows[row] = values[0];
				save();
				return 1;
			}
		}
		return 0;
	}

	private void save() {
		try {
			DataOutputStream out = Storage.openOutput(STORE);
			for (int table = 0; table < this.scores.length; ++table) {
				for (int row = 0; row < ROWS; ++row) {
					out.writeInt(this.scores[table][row]);
				}
			}
			out.close();
			Storage.commit();
		} catch (Exception ex) {
			// The list stays as it was when it cannot be saved.
		}
	}

	public final void show(int table) {
		load();
		int[] texts = this.midlet.getPairTable()[table];
		Form form = new Form(Resources.getText(texts[0]));
		form.append(Resources.getText(texts[1]) + "\n");
		// Stops at the first 0, the first empty row.
		for (int row = 0; row < ROWS && this.scores[table][row] > 0; ++row) {
			form.append((row + 1) + ". " + this.midlet.formatScore(row, 0, this.scores[table][row]) + "\n");
		}
		form.addCommand(new Command(Resources.getText(BACK), Command.BACK, 1));
		form.setCommandListener(this);
		this.midlet.show(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Any command closes the board. The event is set before the screen changes.
		Storage.event = this.returnEvent;
		this.midlet.menuFlow.showScreen(2);
	}
}
