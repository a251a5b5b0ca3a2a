/*
 * Checks texts and the code that shows them: recoloured images, placeholder filling in formatText,
 * Dialog wrapping and paging, and a scan of three main sources for every text id they read.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Texts, text boxes and resources.
 */
public class TextTest {
	@Test
	public void recolouredKitSheetDecodesInTheNewColour() {
		GameHarness harness = new GameHarness(true);
		// The values are read in pairs, one loadRecoloredImage call per pair, so the loop steps by
		// 2.
		int[] sizes = {6, 1655, 13, 748};
		for (int index = 0; index < sizes.length; index += 2) {
			Image image = harness.game.loadRecoloredImage(sizes[index], sizes[index + 1], 0xFF2200);
			assertNotNull(image);
			int[] pixel = new int[1];
			image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
			// getRGB gives ARGB, so the centre pixel must be the requested colour with alpha 0xFF.
			assertEquals(0xFFFF2200, pixel[0]);
		}
	}

	@Test
	public void formatTextFillsTheResultText() {
		String[] args = {"WIN", "3", "1", "1500", "240", "20", "2088", "BEST", "OPEN"};
		String text = Resources.formatText(73, args);
		for (int index = 0; index < args.length; ++index) {
			assertTrue(args[index], text.indexOf(args[index]) >= 0);
		}
		// The second and third arguments must appear joined as "3 - 1". A % may remain only in
		// "20%", so no placeholder is left unfilled.
		assertTrue(text.indexOf("3 - 1") >= 0);
		assertTrue(text.indexOf('%') < 0 || text.indexOf("20%") >= 0);
		// With null arguments the text comes back unchanged.
		assertEquals(Resources.getText(84), Resources.formatText(84, null));
	}

	@Test
	public void wrapTextKeepsLinesWithinTheWidthAndBreaksAtNewlines() {
		new GameHarness(true);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String[] lines = Dialog.wrapText("Kick the ball into their goal as often as you can\nNext Supercalifragilistic", 60, font);
		int breakAt = -1;
		for (int index = 0; index < lines.length; ++index) {
			assertTrue(lines[index], font.stringWidth(lines[index]) <= 60);
			if (lines[index].startsWith("Next")) {
				breakAt = index;
			}
		}
		// breakAt > 1 means the first sentence took at least two 60-pixel lines before the newline
		// forced "Next" onto a fresh line. The long word, too wide for 60 pixels, must be split
		// across further lines.
		assertTrue(breakAt > 1);
		assertTrue(lines[breakAt - 1].endsWith("can"));
		assertTrue("a long word is split", lines.length > breakAt + 1);
	}

	@Test
	public void longTextPagesForwardToTheEndAndBack() {
		new GameHarness(true);
		Dialog.reset();
		// A 120 by 40 box is too small for text 63, so paging is needed.
		Dialog.setBounds(0, 0, 120, 40, 0, 1, new int[] {0xFFFFFF, -1, -1});
		Dialog.setText(Resources.getText(63));
		assertFalse(Dialog.isAtEnd());
		int pages = 1;
		// The cap of 50 pages stops the loop if isAtEnd never turns true.
		while (!Dialog.isAtEnd() && pages < 50) {
			Dialog.scroll(1);
			++pages;
		}
		assertTrue(pages > 1 && Dialog.isAtEnd());
		// Scrolling by 1 or 0 on the last page must not move past it; scrolling by -1 must leave
		// the end.
		Dialog.scroll(1);
		Dialog.scroll(0);
		assertTrue("stays on the last page", Dialog.isAtEnd());
		Dialog.scroll(-1);
		assertFalse(Dialog.isAtEnd());
	}

	@Test
	public void everyTextTheCodeReadsIsPresent() throws Exception {
		String[] sources = {"StreetSoccerII", "MenuFlow", "ScoreBoard"};
		// The pattern catches a number literal inside getText, showTextBox or formatText, or any
		// "= N;" assignment. Assignments are counted only outside StreetSoccerII, and ids of 103
		// and above are skipped.
		Pattern call = Pattern.compile("(?:getText|showTextBox|formatText)\\((\\d+)|= (\\d+);");
		int found = 0;
		for (int index = 0; index < sources.length; ++index) {
			// The sources are read relative to the working directory, so the test must run from
			// the project root.
			String code = new String(Files.readAllBytes(new File("src/main/java/" + sources[index] + ".java").toPath()), "UTF-8");
			Matcher matcher = call.matcher(code);
			while (matcher.find()) {
				String id = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
				if (matcher.group(1) != null || !sources[index].equals("StreetSoccerII")) {
					int text = Integer.parseInt(id);
					if (text < 103) {
						assertTrue("text " + text, Resources.getText(text).length() > 0);
						++found;
					}
				}
			}
		}
		// Requiring more than 60 ids keeps the scan from passing when it finds little or nothing.
		assertTrue(found > 60);
		assertTrue(Resources.getText(2).length() > 0 && Resources.getText(3).length() > 0);
	}
}
