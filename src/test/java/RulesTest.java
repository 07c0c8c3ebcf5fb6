/*
 * Checks the canvas's rule methods on a GameCanvas that no thread runs. Each test still starts the
 * phone for the MIDlet and display, then builds its own canvas. It sets private fields and calls
 * private methods through Phone's reflection helpers, so no result depends on game-loop timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, run on a canvas of its own that no game loop drives. */
public class RulesTest extends Phone {

	@Before
	public void canvasOfItsOwn() {
		start();
		canvas = new GameCanvas(midlet);
	}

	/**
	 * Packs the ops as bytes, so -20 becomes the if op, and installs them as the only script. It
	 * zeroes textIndex so that a skipped branch shows, then runs script 0 at once.
	 */
	private void script(int... ops) {
		byte[] script = new byte[ops.length];
		for (int n = 0; n < ops.length; n++) {
			script[n] = (byte) ops[n];
		}
		set("scripts", new byte[][] { script });
		set("textIndex", 0);
		call("runScript", 0);
	}

	@Test
	public void scriptIfRunsItsBranchElseTheOtherAndGoesOnAfterEndIf() {
		// Op -20 takes a condition and an expected value. Condition 1 with 1 runs the first
		// branch, where op 8 sets text 5; with 0 it runs the branch after -22 instead (text 6). Op
		// 31 after -21 runs in both cases.
		script(-20, 1, 1, 8, 5, -22, 8, 6, -21, 31, 2);
		assertEquals(5, i("textIndex"));
		assertEquals(2, i("layerCount"));
		script(-20, 1, 0, 8, 5, -22, 8, 6, -21, 31, 3);
		assertEquals(6, i("textIndex"));
		assertEquals(3, i("layerCount"));
		// Without an else, a failed test skips to -21: textIndex stays 0 and conditionMet is left
		// false.
		script(-20, 0, 1, 8, 5, -21, 31, 4);
		assertEquals(0, i("textIndex"));
		assertEquals(4, i("layerCount"));
		assertFalse(b("conditionMet"));
	}

	private boolean check(int condition) {
		return (Boolean) call("checkCondition", condition);
	}

	@Test
	public void eachCountedConditionHasAnAnyAndAnEveryForm() {
		// Each row holds the any condition, the every condition, the counter and its total. The
		// bonus enemy total is 3 while the others are 2.
		String[][] pairs = { { "2", "4", "allyDeaths", "allyTotal" }, { "3", "5", "killCount", "enemyTotal" },
				{ "8", "10", "bonusAllyDeaths", "bonusAllyTotal" }, { "9", "11", "bonusEnemyKills", "bonusEnemyTotal" },
				{ "12", "14", "bonusAlliesEscaped", "bonusAllyTotal" }, { "13", "15", "bonusEnemiesEscaped", "bonusEnemyTotal" } };
		for (String[] pair : pairs) {
			for (String[] other : pairs) {
				set(other[2], 0);
			}
			set("allyTotal", 2);
			set("enemyTotal", 2);
			set("bonusAllyTotal", 2);
			set("bonusEnemyTotal", 3);
			int any = Integer.parseInt(pair[0]);
			int every = Integer.parseInt(pair[1]);
			// Worked for kills: 0 of 2 makes both false; 1 makes 3 true and 5 false; 2 of 2 makes
			// 5 true.
			assertFalse(pair[0], check(any));
			assertFalse(pair[1], check(every));
			set(pair[2], 1);
			assertTrue(pair[0], check(any));
			assertFalse(pair[1], check(every));
			set(pair[2], i(pair[3]));
			assertTrue(pair[1], check(every));
		}
	}

	@Test
	public void combinedConditionsJoinTheirParts() {
		set("playerHp", 100);
		// At full hp with nothing counted, none of 18 to 21 holds. One escaped bonus enemy then
		// makes 18 and 21 true.
		assertFalse(check(18) || check(19) || check(20) || check(21));
		set("bonusEnemiesEscaped", 1);
		assertTrue(check(18) && check(21));
		assertFalse(check(19) || check(20));
		set("bonusEnemyTotal", 1);
		set("bonusEnemyKills", 1);
		assertFalse(check(22));
		set("bonusEnemiesEscaped", 0);
		// With no bonus enemy escaped and 1 of 1 killed, 20 and 22 hold. At 0 hp, 16, 18, 19 and
		// 20 hold but 21 does not.
		assertTrue(check(20) && check(22));
		set("bonusEnemyKills", 0);
		set("playerHp", 0);
		assertTrue(check(16) && check(18) && check(19) && check(20));
		assertFalse(check(21));
	}

	private boolean intersects(int... r) {
		return (Boolean) call("intersects", r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
	}

	@Test
	public void rectanglesIntersectOnlyWhenTheyOverlap() {
		// Each rectangle is x, y, width, height. Touching at an edge, as at x 10 or y 10, is no
		// overlap, and a zero width never intersects.
		assertTrue(intersects(0, 0, 10, 10, 5, 5, 10, 10));
		assertTrue(intersects(5, 5, 10, 10, 0, 0, 10, 10));
		assertTrue(intersects(0, 0, 10, 10, 2, 2, 2, 2));
		assertFalse(intersects(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(intersects(0, 0, 10, 10, 0, 10, 10, 10));
		assertFalse(intersects(20, 20, 5, 5, 0, 0, 10, 10));
		assertFalse(intersects(0, 0, 10, 10, 5, 5, 0, 10));
	}

	@Test
	public void breakingAnItemChangesItsTileAndItsPairsOnce() {
		// A 4x4 map with a 2 by 2 tile sheet. Items 0 and 1 are a pair in column 2; item 2 stands
		// alone with pair -1.
		byte[] tiles = new byte[4 * 4];
		tiles[1 * 4 + 2] = 1;
		tiles[0 * 4 + 2] = 1;
		tiles[3 * 4 + 3] = 2;
		set("tileLayers", new byte[][] { tiles, new byte[16] });
		set("mapCols", 4);
		set("tilesPerRow", 2);
		set("tileSheetRows", 2);
		call("addItem", 2, 2, 1, 1);
		call("addItem", 2, 2, 0, 0);
		call("addItem", 2, 3, 3, -1);
		// Breaking either half turns both tiles from 1 to 3 and counts the pair down once. Later
		// removals of the pair change nothing. The lone item's tile 2 stays 2 while its count
		// still drops.
		call("removeItem", 0);
		assertEquals(3, tiles[1 * 4 + 2]);
		assertEquals(3, tiles[0 * 4 + 2]);
		assertEquals(1, i("itemCount"));
		call("removeItem", 1);
		call("removeItem", 0);
		assertEquals(3, tiles[0 * 4 + 2]);
		assertEquals(1, i("itemCount"));
		call("removeItem", 2);
		assertEquals(2, tiles[3 * 4 + 3]);
		assertEquals(0, i("itemCount"));
		call("removeItem", 3);
		assertEquals(0, i("itemCount"));
	}

	@Test
	public void anAlarmedPatrolWarnsAnAreaAsWideAsItIs() {
		call("loadModels");
		call("addEntity", 1, 4, 4, 1, 200, 100, 1, 0, -1);
		int[] patrol = entity(1);
		// Sets field 2 to 3 and field 13 to 6 by hand. One update then puts the patrol in state 6
		// and adds a warning effect whose value 128 and packed 16-bit halves, 36 and 42, are
		// checked.
		patrol[2] = 3;
		patrol[13] = 6;
		call("updateEntities");
		assertEquals(6, patrol[1]);
		int[] warning = (int[]) ((Vector<?>) o("effects")).lastElement();
		assertEquals(128, warning[1]);
		assertEquals(16 + 20, warning[5] >>> 16);
		assertEquals(32 + 10, warning[5] & 0xffff);
	}

	@Test
	public void aThrownPickupRisesPeaksThenFalls() {
		call("loadModels");
		call("addPickup", 5, 7, 300, 100, 100 << 16 | 150, 16 << 16 | 16);
		int[] pickup = (int[]) ((Vector<?>) o("pickups")).firstElement();
		StringBuilder frames = new StringBuilder();
		for (int tick = 0; tick < 100 && !((Vector<?>) o("pickups")).isEmpty(); tick++) {
			call("updatePickups");
			if (frames.length() == 0 || frames.charAt(frames.length() - 1) != '0' + pickup[1]) {
				frames.append(pickup[1]);
			}
		}
		// The pickup's frame field must show 0, 1 and 2 in that order, and the pickup must leave
		// the list within 100 updates.
		assertEquals("012", frames.toString());
		assertTrue(((Vector<?>) o("pickups")).isEmpty());
	}
}
