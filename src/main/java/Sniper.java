/*
 * Runs the game as a MIDlet. On the first start it reads the three-byte settings record (sound,
 * music, reached level), passes the level to a new GameCanvas and runs the canvas on its own
 * thread; later starts only resume it. Sounds are WAV resources played through one MMAPI player at
 * a time. Settings persist in a record store named settings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Sniper extends MIDlet implements CommandListener {

	// 设定: 音效, 音乐, 已到达的关卡
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	/**
	 * Holds the level byte of the stored settings; it is set only when a record was read.
	 */
	public static int savedLevel;
	// 第3、6、9、12关的付费标记, 0 = 未付费
	public boolean trialExpired;
	public int[] trialFlags = new int[4];
	private GameCanvas canvas;
	private Player player;
	private boolean exited;

	protected void startApp() {
		// A non-null canvas means the host is resuming after pauseApp, so no second thread is
		// started.
		if (canvas != null) {
			canvas.resume();
			return;
		}
		byte[] settings = readSettings();
		// A missing or unreadable store gives null, which turns sound and music on and leaves the
		// canvas at its default level.
		soundOn = settings == null || settings[0] != 0;
		musicOn = settings == null || settings[1] != 0;
		canvas = new GameCanvas(this);
		// 已保存的关卡交给画布, 保存设定时不会丢失
		if (settings != null) {
			savedLevel = settings[2];
			canvas.levelIndex = savedLevel;
		}
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		exited = true;
		stopSound(true);
		if (canvas != null) {
			canvas.stopped = true;
		}
	}

	public void exit() {
		// destroyApp may already have run, so a second exit does nothing.
		if (exited) {
			return;
		}
		destroyApp(true);
		notifyDestroyed();
	}

	public void playSound(int id, boolean loop) {
		if (!soundOn) {
			return;
		}
		// Closes the previous player first, so only one sound plays at a time. A loop count of -1
		// repeats without end.
		stopSound(true);
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream("/sound" + id + ".wav"),
					"audio/x-wav");
			if (loop) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
			// 没有音频设备时不发声
		}
	}

	public void stopSound(boolean release) {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
		// Without release the player is kept, so resumeSound can start it again.
		if (release) {
			player.close();
			player = null;
		}
	}

	public void resumeSound() {
		if (!soundOn || player == null) {
			return;
		}
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	public static byte[] readSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", false);
			try {
				// Record 1 is the first record added, the one writeSettings creates on an empty
				// store.
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeSettings(byte[] settings) {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(settings, 0, settings.length);
			} else {
				rs.setRecord(1, settings, 0, settings.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 试用结束
	public void showTrialExpired() {
		Form form = new Form("\u8bd5\u7528\u7ed3\u675f");
		form.append("\u8bd5\u7528\u5df2\u7ed3\u675f, \u8bf7\u8d2d\u4e70\u6b63\u5f0f\u7248\u7ee7\u7eed\u6e38\u620f\u3002");
		form.addCommand(new Command("\u9000\u51fa", Command.EXIT, 1));
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		// Exit is the only command this MIDlet adds, so any command ends it.
		exit();
	}
}
