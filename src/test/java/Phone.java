import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** Runs Sniper in MicroEmulator's Headless phone and drives it as a player does: keys, then a look at the game's state. */
public abstract class Phone {

	static final int INTRO = 2, MENU = 3, GAME = 4, OPTIONS = 5, INFO = 6, ABOUT = 7;
	static final int PLAY = 0, PAUSED = 1, CREDITS = 3, FAILED = 4, DIALOG = 6;

	Sniper midlet;
	GameCanvas canvas;

	/** A new phone: fresh memory RMS, the game's device, the MIDlet started. */
	Sniper start() {
		TestMixer.calls.clear();
		Sniper.savedLevel = 0;
		Headless.main(new String[] { "--quiet", "--rms", "memory", "--device",
				"org/microemu/device/default/sniper.xml", "--appclassloader", "system", "Sniper" });
		return attach();
	}

	/** Starts the MIDlet again on the same phone (the same RMS), as a player does after leaving it. */
	Sniper restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach();
	}

	private Sniper attach() {
		midlet = (Sniper) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "canvas");
		return midlet;
	}

	/** Waits for the main menu, which then stays put: the key that led here does not pick an entry. */
	void toMenu() {
		waitFor("the main menu", () -> i("state") == MENU && !b("loading"));
		sleep(200);
		if (b("selectionMade")) {
			fail("the menu picked an entry by itself");
		}
	}

	/** From the main menu: moves the marker to the entry and picks it with FIRE. */
	void pick(int entry) {
		while (i("menuIndex") != entry) {
			press(code(Canvas.DOWN));
		}
		press(code(Canvas.FIRE));
	}

	/** New game (or continue) up to play: level loaded, dialogue closed, scripted camera move over. */
	void play(int entry) {
		toMenu();
		pick(entry);
		waitFor("a level", () -> i("state") == GAME && !b("loading") && i("gameState") == DIALOG);
		while (i("gameState") == DIALOG) {
			press(code(Canvas.FIRE));
		}
		waitFor("the camera", () -> !b("moveRequested"));
	}

	int code(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	int softKey(String name) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				return ((J2SEButton) button).getKeyCode();
			}
		}
		throw new AssertionError(name);
	}

	/** A short press: held for two frames of the game loop. */
	void press(int keyCode) {
		hold(keyCode, 120);
		sleep(120);
	}

	void hold(int keyCode, long ms) {
		waitFor("the loading bar to end", () -> !b("loading"));
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		sleep(ms);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** Points the scope at a map point, as the level scripts do, then fires. */
	void shootAt(int x, int y) {
		call("centerView", x, y);
		press(code(Canvas.FIRE));
		waitFor("the shot", () -> i("flashTimer") == 0);
	}

	/** Shoots every live enemy of the level until all are counted dead. */
	void killAll() {
		int level = i("levelIndex");
		for (int tries = 0; tries < 60 && i("levelIndex") == level && i("gameState") == PLAY; tries++) {
			for (Object e : ((Vector<?>) o("entities")).toArray()) {
				int[] enemy = (int[]) e;
				if ((enemy[9] & 4) != 0 && enemy[1] >= 0 && enemy[1] < 8) {
					int lead = enemy[1] == 1 ? (enemy[3] == 1 ? -4 : 4) : 0;
					shootAt(enemy[4] + lead, enemy[5] - 16);
					break;
				}
			}
			sleep(100);
		}
	}

	int[] entity(int type) {
		for (Object e : ((Vector<?>) o("entities")).toArray()) {
			if (((int[]) e)[0] == type) {
				return (int[]) e;
			}
		}
		return null;
	}

	int i(String field) {
		return ((Number) o(field)).intValue();
	}

	boolean b(String field) {
		return (Boolean) o(field);
	}

	Object o(String field) {
		return get(canvas, field);
	}

	void set(String field, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object call(String method, Object... args) {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(method);
	}

	static Object get(Object owner, String field) {
		try {
			Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
