/*
 * Plays the generated levels through emulated keys and Phone's reflection helpers. Each test
 * starts a fresh phone, reaches play, then shoots, pans or pauses and checks canvas fields. Entity
 * arrays are read in place: index 1 holds the state, 4 and 5 the map position. Those values
 * therefore change while a test waits on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Play: the levels that the game's data holds, through keys and the scope. */
public class PlayTest extends Phone {

	@Test
	public void newGameRunsTheFirstScriptShowsItsDialogueAndScouts() {
		start();
		toMenu();
		pick(0);
		waitFor("the first level", () -> i("state") == GAME && !b("loading") && i("gameState") == DIALOG);
		assertEquals(0, i("levelIndex"));
		// Guard, patrol and barrel make three entities; two are counted enemies, and the two lamp
		// halves are items.
		assertEquals(3, ((Vector<?>) o("entities")).size());
		assertEquals(2, i("enemyTotal"));
		assertEquals(2, i("itemCount"));
		assertEquals(0, i("textIndex"));
		waitFor("two lines", () -> b("textRevealed"));
		// Text is revealed in stops; the first stop is at position 20. Two FIRE presses then lead
		// to the full text.
		assertEquals(20, i("textPos"));
		press(code(Canvas.FIRE));
		press(code(Canvas.FIRE));
		waitFor("the rest", () -> b("textFull"));
		assertEquals(((String[]) o("dialogTexts"))[0].length(), i("textPos"));
		press(code(Canvas.FIRE));
		waitFor("the dialogue to close", () -> i("gameState") == PLAY);
		waitFor("the scouting note", () -> b("scouting"));
		waitFor("the camera", () -> !b("moveRequested"));
		assertFalse(b("scouting"));
		// Level 0's last op centres the 143-pixel view on column 8 plus 8 and row 12 plus 15. That
		// gives 136 and 207, each minus 71.
		assertEquals(136 - 71, i("viewX"));
		assertEquals(207 - 71, i("viewY"));
	}

	@Test
	public void aimPansFasterWhileHeldEasesOffAndStopsAtTheMapEdges() {
		start();
		play(0);
		int x = i("viewX");
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code(Canvas.RIGHT));
		sleep(300);
		// Held for 300 ms, the pan counter passes 2. After release the view keeps moving while the
		// counter winds down.
		assertTrue(i("panRightTicks") > 2);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code(Canvas.RIGHT));
		int released = i("viewX");
		assertTrue(released > x);
		waitFor("the scope to stop", () -> i("panRightTicks") == 0);
		assertTrue(i("viewX") > released);
		hold(code(Canvas.RIGHT), 3000);
		waitFor("the scope to stop", () -> i("panRightTicks") == 0);
		// The map is 38 * 16 = 608 pixels wide and 20 * 16 = 320 high. The view's right and bottom
		// edges stop within 30 pixels of these.
		assertTrue(i("viewX") + 143 < 608 && i("viewX") + 143 > 608 - 30);
		hold(code(Canvas.DOWN), 2000);
		waitFor("the scope to stop", () -> i("panDownTicks") == 0);
		assertTrue(i("viewY") + 143 < 320 && i("viewY") + 143 > 320 - 30);
		hold(code(Canvas.LEFT), 3000);
		hold(code(Canvas.UP), 2000);
		waitFor("the scope to stop", () -> i("panLeftTicks") + i("panUpTicks") == 0);
		assertEquals(0, i("viewX"));
		assertEquals(0, i("viewY"));
	}

	@Test
	public void fireFlashesAndSoundsAShotBreaksTheLampAndKillsAnEnemy() {
		start();
		play(0);
		TestMixer.calls.clear();
		// Centres the scope on the lamp's lower tile: column 30 and row 9, each plus half of a
		// 16-pixel tile, giving 488 and 152.
		call("centerView", 30 * 16 + 8, 9 * 16 + 8);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code(Canvas.FIRE));
		waitFor("the muzzle flash", () -> i("flashTimer") > 0);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code(Canvas.FIRE));
		waitFor("the shot's sound", () -> TestMixer.calls.contains("start"));
		byte[] tiles = ((byte[][]) o("tileLayers"))[0];
		waitFor("the lamp to break", () -> i("itemCount") == 0);
		// Both lamp tiles, at 9 * 38 + 30 and 8 * 38 + 30, change from tile 1 to tile 3.
		assertEquals(3, tiles[9 * 38 + 30]);
		assertEquals(3, tiles[8 * 38 + 30]);
		int[] enemy = entity(0);
		shootAt(enemy[4], enemy[5] - 16);
		waitFor("its death", () -> enemy[1] == 8 || enemy[1] == -1);
		waitFor("the kill", () -> i("killCount") == 1);
		// The enemy may pass through state 8 but ends at -1 once the kill is counted.
		assertEquals(-1, enemy[1]);
	}

	@Test
	public void aShotByTheHeadAlarmsAndTheBarrelBlastKillsItsNeighbour() {
		start();
		play(0);
		int[] enemy = entity(0);
		// Aiming 45 pixels above the feet, past the 32-pixel soldier, kills nothing but alarms it:
		// state 4 and field 2 set to 3.
		shootAt(enemy[4], enemy[5] - 45);
		assertEquals(4, enemy[1]);
		assertEquals(3, enemy[2]);
		assertEquals(0, i("killCount"));
		int[] barrel = entity(7);
		// The barrel is 16 pixels high, so 8 above its base is its middle. Its blast removes it
		// and kills the guard one column to the right.
		shootAt(barrel[4], barrel[5] - 8);
		waitFor("the blast", () -> entity(7) == null);
		waitFor("the neighbour's death", () -> i("killCount") == 1);
		assertEquals(-1, enemy[1]);
	}

	@Test
	public void enemiesIdleAndPatrolAndAnAlarmedOneFiresBack() {
		start();
		play(0);
		int[] guard = entity(0);
		int[] patrol = entity(1);
		int x = patrol[4];
		waitFor("the patrol to move", () -> patrol[4] != x);
		assertEquals(1, patrol[1]);
		assertEquals(0, guard[1]);
		shootAt(guard[4], guard[5] - 45);
		waitFor("return fire", () -> guard[1] == 6);
		waitFor("a hit", () -> i("playerHp") < 100);
		// One hit takes 20 of the 100 hit points.
		assertEquals(80, i("playerHp"));
	}

	@Test
	public void missionFailsAtZeroHpAndFireReturnsToTheMenu() {
		start();
		play(0);
		int[] guard = entity(0);
		shootAt(guard[4], guard[5] - 45);
		waitFor("the mission to fail", () -> i("gameState") == FAILED);
		// The alarmed guard's return fire alone brings hp to 0.
		assertTrue(i("playerHp") <= 0);
		press(code(Canvas.FIRE));
		toMenu();
	}

	@Test
	public void killingEveryEnemyLoadsTheNextLevelAndSavesIt() {
		start();
		play(0);
		killAll();
		waitFor("the second level", () -> i("levelIndex") == 1 && i("gameState") == DIALOG);
		// Reaching level 1 writes it to byte 2 of the settings record.
		assertEquals(1, Sniper.readSettings()[2]);
		assertEquals(2, i("enemyTotal"));
		assertEquals(0, i("killCount"));
	}

	@Test
	public void continueStartsAtTheSavedLevel() {
		start();
		Sniper.writeSettings(new byte[] { 1, 1, 3 });
		play(1);
		assertEquals(3, i("levelIndex"));
		assertTrue(((String[]) o("dialogTexts"))[0].startsWith("\u7b2c4\u5173"));
		assertEquals(2, i("enemyTotal"));
	}

	@Test
	public void pauseMenuResumesOpensOptionsAndAboutAndLeavesForTheMenu() {
		start();
		play(0);
		int soft = softKey("SOFT1");
		press(soft);
		assertEquals(PAUSED, i("gameState"));
		assertNotNull(((Object[]) o("images"))[47]);
		press(code(Canvas.UP));
		assertEquals(3, i("menuCursor"));
		press(code(Canvas.DOWN));
		assertEquals(0, i("menuCursor"));
		press(code(Canvas.FIRE));
		assertEquals(PLAY, i("gameState"));
		press(soft);
		press(code(Canvas.DOWN));
		press(code(Canvas.FIRE));
		waitFor("options", () -> i("state") == OPTIONS && !b("loading"));
		press(code(Canvas.FIRE));
		waitFor("the paused game", () -> i("state") == GAME && !b("loading"));
		assertEquals(PAUSED, i("gameState"));
		assertEquals(3, ((Vector<?>) o("entities")).size());
		press(code(Canvas.DOWN));
		press(soft);
		waitFor("about", () -> i("state") == ABOUT && !b("loading"));
		press(code(Canvas.FIRE));
		waitFor("the paused game", () -> i("state") == GAME && !b("loading"));
		assertEquals(PAUSED, i("gameState"));
		press(code(Canvas.DOWN));
		press(code(Canvas.FIRE));
		toMenu();
	}

	@Test
	public void winningTheLastLevelRollsTheCreditsAndFireReturnsToTheMenu() {
		start();
		// Marks every paid level as paid, so a run from level 13, the last of the 14 generated, is
		// not stopped by the trial.
		midlet.trialFlags = new int[] { 1, 1, 1, 1 };
		Sniper.writeSettings(new byte[] { 1, 1, 13 });
		play(1);
		killAll();
		waitFor("the credits", () -> i("gameState") == CREDITS);
		waitFor("the last credit page", () -> b("creditsDone"));
		// The credits stop on page 7.
		assertEquals(7, i("creditIndex"));
		press(code(Canvas.FIRE));
		toMenu();
	}

	@Test
	public void reachingTheThirdLevelUnpaidEndsTheTrialAndNoStartPassesIt() throws Exception {
		start();
		// Starting unpaid at level index 1, the win saves index 2, where the trial check stops
		// play.
		Sniper.writeSettings(new byte[] { 1, 1, 1 });
		play(1);
		killAll();
		waitFor("the trial to end", () -> Display.getDisplay(midlet).getCurrent() instanceof Form);
		assertTrue(midlet.trialExpired);
		assertEquals(2, Sniper.readSettings()[2]);
		restart();
		// After a restart the flags read all 0, and the saved level 2 brings the trial form
		// straight away, without the menu.
		assertEquals("[0, 0, 0, 0]", Arrays.toString(midlet.trialFlags));
		waitFor("the trial to end", () -> Display.getDisplay(midlet).getCurrent() instanceof Form);
		assertTrue("no menu before it", i("state") != MENU);
		Form form = (Form) Display.getDisplay(midlet).getCurrent();
		assertEquals("\u8bd5\u7528\u7ed3\u675f", form.getTitle());
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// Fetches the form's first command by reflection and fires it as the host would, which
		// must end the MIDlet.
		Command exit = (Command) ((Vector<?>) commands.invoke(form)).get(0);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(exit, form);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
