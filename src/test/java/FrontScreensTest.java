/*
 * Drives the intro, main menu, options, about, help and exit screens by key presses on the
 * emulated phone. After each step it reads GameCanvas fields by reflection. Every test starts a
 * fresh phone with in-memory RMS. TestMixer records player calls, so music and sound are checked
 * through its call list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens before play: intro, main menu, options, about, help, exit, and the host's pause. */
public class FrontScreensTest extends Phone {

	@Test
	public void startShowsBothLogosThenTheMenuWithItsMusic() {
		start();
		// The intro shows image slot 34, loaded from logo.png, first, then slot 33 while still in
		// INTRO.
		waitFor("logo.png", () -> i("introImage") == 34);
		assertNotNull(((Object[]) o("images"))[34]);
		waitFor("logo2.png", () -> i("introImage") == 33 && i("state") == INTRO);
		toMenu();
		Object[] images = (Object[]) o("images");
		assertNotNull(images[36]);
		assertNotNull(images[37]);
		assertNotNull(images[38]);
		// Menu music loops: the recorded calls include a loop count of -1 and a start.
		assertTrue(TestMixer.calls.contains("loop -1"));
		assertTrue(TestMixer.calls.contains("start"));
	}

	@Test
	public void menuMarkerWrapsAndTheEntryPickedSlidesOutToItsScreen() {
		start();
		toMenu();
		// Six entries, 0 to 5: UP from the first wraps to the last, and DOWN from there wraps back
		// to 0.
		press(code(Canvas.UP));
		assertEquals(5, i("menuIndex"));
		press(code(Canvas.DOWN));
		assertEquals(0, i("menuIndex"));
		for (int n = 1; n <= 4; n++) {
			press(code(Canvas.DOWN));
			assertEquals(n, i("menuIndex"));
		}
		// SOFT1 picks the marked entry, here 4 (help). Right after the pick the new screen is
		// still sliding in, its offset at least the 176-pixel screen width.
		press(softKey("SOFT1"));
		waitFor("the help screen", () -> i("state") == INFO);
		assertTrue(i("slideOffset") >= 176);
	}

	@Test
	public void optionsTurnTheSoundOffSaveItAndTheNextStartRestoresItAndKeepsTheLevel() {
		start();
		toMenu();
		pick(2);
		waitFor("options", () -> i("state") == OPTIONS && !b("loading"));
		// RIGHT turns sound effects off and LEFT back on; FIRE then saves and returns.
		press(code(Canvas.RIGHT));
		assertFalse(b("sfxOn"));
		press(code(Canvas.LEFT));
		assertTrue(b("sfxOn"));
		press(code(Canvas.RIGHT));
		press(code(Canvas.FIRE));
		toMenu();
		assertFalse(Sniper.soundOn);
		assertEquals(0, Sniper.readSettings()[0]);
		// Stores level 1 with sound off. The restart must restore the flag, and a later save from
		// options must keep the level.
		Sniper.writeSettings(new byte[] { 0, 1, 1 });
		TestMixer.calls.clear();
		Sniper.soundOn = true;
		restart();
		assertFalse(Sniper.soundOn);
		toMenu();
		// With sound off, no menu music starts.
		assertFalse(TestMixer.calls.contains("start"));
		pick(2);
		waitFor("options", () -> i("state") == OPTIONS && !b("loading"));
		press(code(Canvas.FIRE));
		play(1);
		assertEquals(1, i("levelIndex"));
		// The brief for level index 1 carries the number 2.
		assertTrue(((String[]) o("dialogTexts"))[0].startsWith("\u7b2c2\u5173"));
	}

	@Test
	public void aboutShowsItsPictureAndFireReturns() {
		start();
		toMenu();
		pick(3);
		waitFor("about", () -> i("state") == ABOUT && !b("loading"));
		assertNotNull(((Object[]) o("images"))[52]);
		press(code(Canvas.FIRE));
		toMenu();
	}

	@Test
	public void helpHasTwoPagesAndFireReturns() {
		start();
		toMenu();
		pick(4);
		waitFor("help", () -> i("state") == INFO && !b("loading"));
		// The two help pages are image slots 50 and 51, switched with DOWN and UP.
		assertEquals(50, i("infoPage"));
		press(code(Canvas.DOWN));
		assertEquals(51, i("infoPage"));
		assertNotNull(((Object[]) o("images"))[51]);
		press(code(Canvas.UP));
		assertEquals(50, i("infoPage"));
		press(code(Canvas.FIRE));
		toMenu();
	}

	@Test
	public void exitEndsTheMidlet() {
		start();
		toMenu();
		pick(5);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(canvas.stopped);
	}

	@Test
	public void hostPauseStopsTheSoundAndAsksForAKeyThenResumes() throws Exception {
		start();
		toMenu();
		// Calls pauseApp as the host would, outside the game loop.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertTrue(canvas.paused);
		assertTrue(TestMixer.calls.contains("stop"));
		Image screen = Image.createImage(176, 208);
		canvas.paint(screen.getGraphics());
		int[] box = new int[176 * 20];
		// Scans a full-width band of 20 rows from row 99 for a white pixel of the prompt.
		screen.getRGB(box, 0, 176, 0, 99, 176, 20);
		boolean text = false;
		for (int pixel : box) {
			text |= (pixel & 0xffffff) == 0xffffff;
		}
		assertTrue("the prompt is drawn in its box", text);
		TestMixer.calls.clear();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertFalse(canvas.paused);
		// The only recorded call is start, so the paused player is restarted.
		assertEquals("[start]", TestMixer.calls.toString());
	}
}
