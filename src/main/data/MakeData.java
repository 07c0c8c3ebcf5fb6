// 生成 src/main/resources 下的占位资源: 单色图片, 无声音效, 图片包, 模型和关卡数据.
// 不在构建中运行; 改动后手动执行: java src/main/data/MakeData.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every placeholder resource into one directory in a fixed order. The MODELS table feeds
 * three outputs: the sprite images, model.dat and each level's image list. A row added there
 * therefore also needs a colour, and its position stays its model number.
 */
public class MakeData {

	/**
	 * The output directory, set at the start of main. write resolves every file name against it,
	 * so nothing may be written before main has set it.
	 */
	static File dir;

	// 模型: 图片槽, 宽, 高, 锚点(0 脚下, 1 中心), 动作数, 每个动作的帧数
	static final int[][] MODELS = {
			{ 0, 16, 32, 0, 10, 2 }, // 0 士兵 (类型0, 1)
			{ 1, 24, 32, 0, 5, 2 }, // 1 类型2
			{ 2, 24, 32, 0, 3, 2 }, // 2 类型3
			{ 3, 48, 24, 0, 2, 2 }, // 3 车辆 (类型4, 15)
			{ 4, 32, 16, 0, 2, 2 }, // 4 类型5
			{ 5, 48, 48, 1, 2, 2 }, // 5 爆炸
			{ 6, 12, 16, 0, 1, 2 }, // 6 油桶
			{ 7, 16, 16, 0, 4, 2 }, // 7 类型8
			{ 8, 16, 16, 0, 4, 2 }, // 8 类型9
			{ 9, 16, 24, 0, 4, 2 }, // 9 类型10
			{ 10, 16, 16, 0, 2, 2 }, // 10 类型11
			{ 11, 16, 16, 0, 1, 2 }, // 11 类型12
			{ 12, 24, 16, 0, 1, 2 }, // 12 类型13
			{ 13, 24, 24, 0, 1, 2 }, // 13 类型14
			{ 39, 8, 8, 1, 1, 3 }, // 14 抛出物
	};

	static final int COLS = 38;
	static final int ROWS = 20;
	/**
	 * Enemies and the barrel stand on this row, and it is the row whose cells are made walkable.
	 */
	static final int GROUND_ROW = 13;

	public static void main(String[] args) throws IOException {
		// The first argument, if given, names the output directory; otherwise the default
		// resources path is used.
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		png("loading.png", 64, 18, 0x595959);
		png("logo.png", 128, 64, 0x203040);
		png("logo2.png", 128, 64, 0x402020);
		png("menu.png", 100, 78, 0x5a4a30);
		png("back.png", 176, 208, 0x1d0201);
		png("about.png", 150, 150, 0x304050);
		png("info1.png", 176, 208, 0x203828);
		png("info2.png", 176, 208, 0x282038);
		pack("menu", new byte[][] { image(176, 208, 0x2a2a2a),
				image(16, 16, 0x2a2a2a), image(12, 10, 0xff0000) });
		// 0 枪口火光, 1 暂停菜单, 2 对话框, 3 头像(两帧), 4 头顶标记(三帧), 5 备用,
		// 6 HUD: 全屏, 中间留出 143x143 的瞄准镜窗口
		byte[] hud = image(176, 208, 0xff303030, 16, 32, 143, 143);
		// A pack's order gives each image its index inside the pack. Each level names the overhead
		// marker as common index 4, so these entries must keep their order.
		pack("common", new byte[][] { image(17, 9, 0xffff00),
				image(64, 66, 0x404040), image(166, 40, 0x202060),
				image(78, 50, 0x806040), image(57, 14, 0xff8000),
				image(8, 8, 0), hud });
		// Eighteen entries: models 0 to 14 first, then the tile sheet, top bar and foreground
		// object at 15, 16 and 17. level() refers to those three by these indices.
		byte[][] sprites = new byte[MODELS.length + 3][];
		// One colour per MODELS row, read by the same index, so both arrays must keep the same
		// length.
		int[] colors = { 0xc00000, 0xa04000, 0x806000, 0x606060, 0x404080,
				0xffc000, 0xe08000, 0x008080, 0x0080c0, 0x8000c0, 0xc000c0,
				0x408000, 0x804080, 0x408080, 0xffffff };
		for (int i = 0; i < MODELS.length; i++) {
			// The soldier's image is 32 wide rather than its 16-pixel frame width. models() gives
			// it a second 32x8 rectangle for lying down, cut from the same image at 0,0.
			sprites[i] = image(i == 0 ? 32 : MODELS[i][1], MODELS[i][2], colors[i]);
		}
		sprites[15] = image(32, 32, 0x506030); // 地图块: 两行, 每行两块
		sprites[16] = image(32, 16, 0x7080a0); // 顶栏
		sprites[17] = image(31, 20, 0x706040); // 前景物件
		pack("sprite", sprites);
		models();
		for (int i = 0; i < 14; i++) {
			level(i);
		}
		for (int i = 0; i < 4; i++) {
			wav("sound" + i + ".wav", i == 0 ? 8000 : 2000);
		}
	}

	static byte[] image(int w, int h, int color) throws IOException {
		return image(w, h, color, 0, 0, 0, 0);
	}

	// 单色图片, 可留一个透明的矩形窗口
	static byte[] image(int w, int h, int color, int holeX, int holeY,
			int holeW, int holeH) throws IOException {
		// Only images with a hole get an alpha channel. Their colour must then carry an opaque top
		// byte, as the HUD's 0xff303030 does, or the whole image would be transparent; RGB images
		// ignore that byte. With holeW 0 no pixel can fall inside the hole.
		BufferedImage img = new BufferedImage(w, h, holeW > 0
				? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean hole = x >= holeX && x < holeX + holeW && y >= holeY
						&& y < holeY + holeH;
				img.setRGB(x, y, hole ? 0 : color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void png(String name, int w, int h, int color) throws IOException {
		write(name, image(w, h, color));
	}

	// 图片包: 文件大小, 图片数, 共用的PNG头(8字节签名), 每张图片的大小, 各图片其余字节
	static void pack(String name, byte[][] images) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Placeholder for the total file size, patched in big-endian below once the length is
		// known.
		out.writeInt(0);
		out.writeByte(images.length);
		// Length of the shared header, then the first image's 8 bytes. Every PNG starts with the
		// same 8-byte signature, so it is stored once here and cut from each image below.
		out.writeByte(8);
		out.write(images[0], 0, 8);
		for (int i = 0; i < images.length; i++) {
			// writeShort keeps only 16 bits, so each image minus its signature must stay under
			// 65536 bytes to be read back.
			out.writeShort(images[i].length - 8);
		}
		for (int i = 0; i < images.length; i++) {
			out.write(images[i], 8, images[i].length - 8);
		}
		byte[] data = bytes.toByteArray();
		int size = data.length;
		data[0] = (byte) (size >>> 24);
		data[1] = (byte) (size >>> 16);
		data[2] = (byte) (size >>> 8);
		data[3] = (byte) size;
		write(name + ".res", data);
	}

	// 模型: 图片槽, 部件数, 帧矩形数, 动作数, 帧数; 帧矩形; (帧数, 起始帧)...; 帧(包围盒 + 部件)
	static void models() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(MODELS.length);
		for (int i = 0; i < MODELS.length; i++) {
			int[] m = MODELS[i];
			int w = m[1];
			int h = m[2];
			int offX = w / 2;
			// Anchor 0 puts the origin at the bottom centre, anchor 1 at the centre. Model 3
			// (48x24, anchor 0) gives offsets 24,24; the projectile (8x8, anchor 1) gives 4,4.
			int offY = m[3] == 0 ? h : h / 2;
			// Total frame count, written as one byte: the soldier has 10 actions of 2 frames, so
			// 20.
			int frames = m[4] * m[5];
			// 士兵多一个倒地的 32x8 帧矩形, 用于死亡动作(4, 5)的最后一帧
			boolean soldier = i == 0;
			out.writeShort(i);
			// Header: image slot, one part per frame, rectangle count (2 only for the soldier),
			// action count and frame count. Each value is cast to a byte, so each must fit in one.
			out.write(new byte[] { (byte) m[0], 1, (byte) (soldier ? 2 : 1),
					(byte) m[4], (byte) frames });
			// Rectangle 0 covers the whole image from its top-left corner.
			out.write(new byte[] { 0, 0, (byte) w, (byte) h });
			if (soldier) {
				out.write(new byte[] { 0, 0, 32, 8 });
			}
			for (int a = 0; a < m[4]; a++) {
				// Each action stores its frame count and first frame. Actions take consecutive
				// runs, so the soldier's action 4 starts at frame 8.
				out.write(new byte[] { (byte) m[5], (byte) (a * m[5]) });
			}
			for (int f = 0; f < frames; f++) {
				int anim = f / m[5];
				// f % m[5] == m[5] - 1 picks each action's last frame. For the soldier these are
				// frames 9 and 11, the ends of actions 4 and 5, which draw rectangle 1 placed at
				// 16,8 instead.
				if (soldier && (anim == 4 || anim == 5) && f % m[5] == m[5] - 1) {
					out.write(new byte[] { 16, 8, 32, 8, 1, 16, 8 });
				} else {
					// All other frames: bounding box of offsets and size, then one part drawing
					// rectangle 0 at the same offsets.
					out.write(new byte[] { (byte) offX, (byte) offY, (byte) w,
							(byte) h, 0, (byte) offX, (byte) offY });
				}
			}
		}
		write("model.dat", bytes.toByteArray());
	}

	static void level(int index) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeShort(index);
		// 图片: 模型 0-13 在槽 0-13, 抛出物 39, 地图块 40, 顶栏 41, 前景物件 15, 头顶标记 45
		out.writeByte(MODELS.length + 4);
		for (int i = 0; i < MODELS.length; i++) {
			imageEntry(out, MODELS[i][0], i, "sprite");
		}
		imageEntry(out, 40, 15, "sprite");
		imageEntry(out, 41, 16, "sprite");
		imageEntry(out, 15, 17, "sprite");
		imageEntry(out, 45, 4, "common");
		// Column of the first enemy. Levels cycle through four layouts: indices 0, 4, 8 and 12
		// give 8, and index 3 gives 20. The patrol at base + 12 then still lies inside the 38
		// columns.
		int base = 8 + index % 4 * 4;
		// 地图: 上半是天空(-1, 不画), 下半是地面; 第13行从第一个敌人右边3格起可行走
		// (巡逻碰不到油桶); 第30列有一盏灯(图块1)
		out.write(new byte[] { COLS, ROWS, 0x40, 0x60, (byte) 0x90, 41, 40, 2, 2 });
		// Two row-major layers of COLS * ROWS bytes, written in full after the header. Tiles stay
		// 0 except at the lamp.
		byte[] tiles = new byte[COLS * ROWS];
		byte[] objects = new byte[COLS * ROWS];
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				objects[r * COLS + c] = (byte) (r < 10 ? -1 : 0);
				// With base 8 the walkable run covers columns 11 to 33. It starts right of the
				// guard and leaves the barrel at column 7 outside it.
				if (r == GROUND_ROW && c >= base + 3 && c < 34) {
					objects[r * COLS + c] = 1;
				}
			}
		}
		// The lamp fills rows 8 and 9 of column 30. Its object cells go back to 0 because every
		// row under 10 was just set to sky.
		for (int r = 8; r < 10; r++) {
			tiles[r * COLS + 30] = 1;
			objects[r * COLS + 30] = 0;
		}
		out.write(tiles);
		out.write(objects);
		// 前景物件: 布局5, 位于第2层
		out.writeByte(1);
		// The second byte sets the object four columns right of the first enemy's column.
		out.write(new byte[] { 5, (byte) (base + 4), 0, 17, 0, 2 });
		// The brief places the one-based level number into a fixed text, so level index 1 carries
		// 2.
		String brief = "\u7b2c" + (index + 1)
				+ "\u5173: \u6d88\u706d\u6240\u6709\u654c\u4eba\u3002\u7784\u51c6\u540e\u6309\u786e\u5b9a\u952e\u5f00\u706b, \u88ab\u53d1\u73b0\u540e\u654c\u4eba\u4f1a\u8fd8\u51fb!";
		// Dialogue count, then both texts in modified UTF-8. The script's op 8 picks them as 0 and
		// 1.
		out.writeByte(2);
		out.writeUTF(brief);
		out.writeUTF("\u76ee\u6807\u5df2\u88ab\u6e05\u9664, \u7ee7\u7eed\u4efb\u52a1\u3002");
		// One script, preceded by its length in bytes.
		out.writeByte(1);
		byte[] script = script(index, base);
		out.writeShort(script.length);
		out.write(script);
		write("level" + index + ".dat", bytes.toByteArray());
	}

	static void imageEntry(DataOutputStream out, int slot, int index,
			String pack) throws IOException {
		out.writeByte(slot);
		out.writeByte(index);
		out.writeUTF(pack);
	}

	// 脚本0: 重置计数, 胜负规则, 镜头, 对话, 敌人和油桶, 可击碎的灯, 声音
	static byte[] script(int index, int base) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		add(s, 29);
		// 敌人全灭 -> 动作3 (下一关); 生命为0 -> 动作0 (任务失败)
		add(s, 1, 5, 3, 0, 16, 0, 0);
		// Level 0 opens at column 30, the lamp's column, and chooses its dialogue by whether an
		// enemy is already dead. Other levels open on the first enemy and show dialogue 0.
		if (index == 0) {
			add(s, 5, 30, 8, 8, 8);
			// 还没有击毙敌人时显示对话0, 否则对话1
			add(s, -20, 3, 0, 8, 0, -22, 8, 1, -21);
		} else {
			// Camera position as column, pixel offset, row, pixel offset; here one row above the
			// ground row.
			add(s, 5, base, 8, GROUND_ROW - 1, 15);
			add(s, 8, 0);
		}
		// 类型, 状态, 标记, 方向, x格, x偏移, y格, y偏移, 层, 动作, id
		add(s, 9, 3);
		// The guard and the patrol carry flag 4 and are the two counted enemies. The barrel, one
		// column left of the guard, carries flags 0.
		add(s, 0, 0, 4, 0, base, 8, GROUND_ROW, 15, 1, 0, -1);
		add(s, 1, 1, 4, 2, base + 12, 8, GROUND_ROW, 15, 1, 7, -1);
		add(s, 7, 0, 0, 0, base - 1, 8, GROUND_ROW, 15, 1, 0, -1);
		// 两格高的灯, 互相成对
		add(s, 17, 2, 2, 30, 9, 1, 2, 30, 8, 0);
		add(s, 15, 0, 1);
		if (index == 0) {
			// 镜头移到第一个敌人 (侦查中)
			add(s, 6, base, 8, GROUND_ROW - 1, 15);
		}
		return s.toByteArray();
	}

	static void add(ByteArrayOutputStream s, int... values) {
		for (int v : values) {
			// ByteArrayOutputStream.write keeps the low 8 bits, so -20 is stored as 0xEC. Every
			// value must therefore fit in one byte.
			s.write(v);
		}
	}

	// 无声的 16 位单声道 8kHz WAV
	static void wav(String name, int samples) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// DataOutputStream writes big-endian, but WAV numbers are little-endian, hence
		// reverseBytes on each number.
		out.writeBytes("RIFF");
		// RIFF size is the 36 header bytes after this field plus the data: 8000 samples give 36 +
		// 16000 = 16036.
		out.writeInt(Integer.reverseBytes(36 + samples * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		// Byte rate is 8000 samples times 2 bytes; block align 2 fits one 16-bit channel.
		out.writeInt(Integer.reverseBytes(16000));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples * 2));
		// All-zero samples are silence. Sound 0 lasts one second (8000 samples), the others a
		// quarter second (2000 samples).
		out.write(new byte[samples * 2]);
		write(name, bytes.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		// Overwrites any file of that name already in dir.
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}
}
