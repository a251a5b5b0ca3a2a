import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text box the game draws its messages in. The text is wrapped to the box and shown a page
 * of lines at a time; scroll turns the pages.
 */
public final class Dialog {
	/**
	 * Inset on every side of the box; the wrap width and the page height both lose twice this.
	 */
	private static final int MARGIN = 4;

	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static Font font;
	private static int textColour;
	private static String[] lines = new String[0];
	private static int firstLine;

	public static void reset() {
		lines = new String[0];
		firstLine = 0;
	}

	/**
	 * The box, the font face and style of its text, and its colours (the first is the text's).
	 */
	public static void setBounds(int x, int y, int width, int height, int face, int style, int[] colours) {
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
		font = Font.getFont(face, style, Font.SIZE_SMALL);
		textColour = colours[0];
	}

	/**
	 * A box at the given place holding `text`.
	 */
	public static void setupChoice(String title, String text, int kind, int x, int y, int width, int height, String[] choices) {
		setBounds(x, y, width, height, Font.FACE_SYSTEM, Font.STYLE_PLAIN, new int[] {0xFFFFFF});
		setText(text);
	}

	public static void setText(String text) {
		// Wraps with the font and width from the last setBounds, so setBounds must come first; new
		// text always starts on the first page.
		lines = wrapText(text, boxWidth - 2 * MARGIN, font);
		firstLine = 0;
	}

	private static int pageLines() {
		// A page holds at least one line, so scroll always moves and isAtEnd can become true; e.g.
		// box height 58 with a 10-high font gives 5 lines.
		return font == null ? 1 : Math.max(1, (boxHeight - 2 * MARGIN) / font.getHeight());
	}

	public static void paint(Graphics graphics) {
		graphics.setClip(boxX, boxY, boxWidth, boxHeight);
		graphics.setFont(font);
		graphics.setColor(textColour);
		int page = pageLines();
		int y = boxY + MARGIN;
		for (int line = firstLine; line < lines.length && line < firstLine + page; ++line) {
			// Each line is centred on the middle of the box.
			graphics.drawString(lines[line], boxX + (boxWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
		}
	}

	/**
	 * 1 turns a page forward, -1 a page back, 0 keeps the page within the text.
	 */
	public static void scroll(int direction) {
		int page = pageLines();
		// First line of the last page, a multiple of the page size; e.g. 7 lines at 3 per page
		// gives 6, so the last page shows one line.
		int lastPage = lines.length == 0 ? 0 : (lines.length - 1) / page * page;
		firstLine = Math.max(0, Math.min(lastPage, firstLine + direction * page));
	}

	public static boolean isAtEnd() {
		return firstLine + pageLines() >= lines.length;
	}

	/**
	 * `text` split into lines no wider than `width` in `font`, at spaces and line breaks; a word
	 * wider than a line is split between its letters.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector result = new Vector();
		int start = 0;
		// The <= allows one more pass after a trailing line break, so that break gives a final
		// empty line; empty text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), width, font, result);
			start = end + 1;
		}
		String[] wrapped = new String[result.size()];
		result.copyInto(wrapped);
		return wrapped;
	}

	private static void wrapParagraph(String paragraph, int width, Font font, Vector result) {
		String line = "";
		int index = 0;
		while (index < paragraph.length()) {
			int space = paragraph.indexOf(' ', index);
			String word = paragraph.substring(index, space < 0 ? paragraph.length() : space);
			index = space < 0 ? paragraph.length() : space + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) <= width) {
				line = joined;
				continue;
			}
			if (line.length() > 0) {
				result.addElement(line);
			}
			line = word;
			// A single character wider than the line is kept whole, and each cut keeps at least
			// one character, so this loop always ends.
			while (line.length() > 1 && font.stringWidth(line) > width) {
				int cut = line.length() - 1;
				while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
					--cut;
				}
				result.addElement(line.substring(0, cut));
				line = line.substring(cut);
			}
		}
		// The last line is added even when it is empty, so every paragraph yields at least one
		// line.
		result.addElement(line);
	}
}
