import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's images, resource streams and texts. Image and stream `id` is the resource
 * "/<id>.png"; text `id` is line `id` (from 0) of the UTF-8 file "/texts.txt", where the two
 * characters \n stand for a line break.
 */
public final class Resources {
	/**
	 * Read from the file on the first getText and kept for the rest of the run.
	 */
	private static String[] texts;

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (IOException ex) {
			return null;
		}
	}

	public static InputStream openStream(int id) {
		return Resources.class.getResourceAsStream("/" + id + ".png");
	}

	/**
	 * An id past the last line throws ArrayIndexOutOfBoundsException.
	 */
	public static String getText(int id) {
		if (texts == null) {
			texts = readTexts();
		}
		return texts[id];
	}

	/**
	 * Text `id` with each %k replaced by args[k]; args may be null for texts without placeholders.
	 */
	public static String formatText(int id, String[] args) {
		String text = getText(id);
		StringBuffer out = new StringBuffer();
		for (int index = 0; index < text.length(); ++index) {
			char c = text.charAt(index);
			// The digit after %, or -1 when % ends the text. A non-digit gives a value outside
			// 0..9, so that % is copied as it stands.
			int arg = index + 1 < text.length() ? text.charAt(index + 1) - '0' : -1;
			// With args {"3", "Ann"}, "%1 scored %0" reads "Ann scored 3". "%5" with only two args
			// stays "%5".
			if (c == '%' && args != null && arg >= 0 && arg < args.length && arg <= 9) {
				out.append(args[arg]);
				// Skips the digit that was just replaced.
				++index;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static String[] readTexts() {
		Vector lines = new Vector();
		try {
			InputStreamReader reader = new InputStreamReader(Resources.class.getResourceAsStream("/texts.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
					line.setCharAt(line.length() - 1, '\n');
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			// The text after the last line break becomes a last line, even when it is empty.
			lines.addElement(line.toString());
			reader.close();
		} catch (IOException ex) {
			// Texts that could not be read stay missing.
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
