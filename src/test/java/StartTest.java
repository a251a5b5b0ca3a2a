import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashEndsInTheMainMenu() {
		GameHarness harness = new GameHarness();
		assertSame(harness.game.canvas, harness.current());
		harness.frames(200);
		assertTrue(harness.current() instanceof List);
	}
}
