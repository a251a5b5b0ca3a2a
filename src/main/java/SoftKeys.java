import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two soft keys of the full-screen canvas: slot 0 (left) takes OK-type commands, slot 1
 * (right) BACK-type ones. Full-screen mode shows no labels, so they are drawn here.
 */
public final class SoftKeys {
	private final Command[] commands = new Command[2];
	private final Image[] images = new Image[2];

	public final void addCommand(Command command, Image image) {
		// Every type other than BACK goes to slot 0. A second command for the same slot replaces
		// the first.
		int slot = command.getCommandType() == Command.BACK ? 1 : 0;
		this.commands[slot] = command;
		this.images[slot] = image;
	}

	public final void removeCommand(Command command) {
		for (int slot = 0; slot < 2; ++slot) {
			// Matched by identity. A command that is not held changes nothing.
			if (this.commands[slot] == command) {
				this.commands[slot] = null;
				this.images[slot] = null;
			}
		}
	}

	final Command commandAt(int slot) {
		return this.commands[slot];
	}

	/**
	 * Draws each slot's image, or its label outlined in black, in the bottom corners.
	 */
	final void paint(Graphics graphics, int width, int height) {
		// Resets the clip so that none left from earlier drawing cuts the labels off.
		graphics.setClip(0, 0, width, height);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		for (int slot = 0; slot < 2; ++slot) {
			if (this.commands[slot] == null) {
				continue;
			}
			// 3 pixels in from the side. The bottom margin is 3 for images and 2 for labels.
			int x = slot == 0 ? 3 : width - 3;
			int anchor = Graphics.BOTTOM | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT);
			if (this.images[slot] != null) {
				graphics.drawImage(this.images[slot], x, height - 3, anchor);
			} else {
				String label = this.commands[slot].getLabel();
				// Black copies one pixel to the left and right, with white drawn on top, keep the
				// label readable on any background.
				graphics.setColor(0);
				graphics.drawString(label, x + 1, height - 2, anchor);
				graphics.drawString(label, x - 1, height - 2, anchor);
				graphics.setColor(0xFFFFFF);
				graphics.drawString(label, x, height - 2, anchor);
			}
		}
	}
}
