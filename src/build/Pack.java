import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * The data build step: turns the readable texts under src/main/data into the binary files that
 * Main and ScriptNode read, and writes them to the jar root. It runs after compilation with the
 * project's classes on the class path, because stored scripts are serialized ScriptNodes.
 * Usage: java -cp CLASSPATH src/build/Pack.java src/main/data target/classes
 * Placeholder art (flat single-colour PNGs) and audio (one-note MIDI, silent WAV) are made here.
 * Everything multi-byte is big-endian, except inside the WAV files.
 */
public class Pack {
	static Path dataDir, outDir;
	static Map<String, byte[]> pak = new TreeMap<>(); // res_0.pak entries, sorted by name
	static String where = ""; // file and line being read, for error messages
	static String[] t; // the line being read, split into words

	/** A byte buffer with short ways to write several bytes or shorts. */
	static class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		Out b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
		Out s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	public static void main(String[] args) {
		try {
			run(Path.of(args[0]), Path.of(args[1]));
		} catch (Throwable e) { // for example a Record slot that GameWorld's counts lack
			e.printStackTrace();
			fail(e.toString());
		}
		System.exit(0); // the emulated device leaves threads behind
	}

	static void run(Path data, Path classes) throws Exception {
		dataDir = data;
		outDir = Files.createDirectories(classes);
		// GameWorld's static initialiser fills Record.*Counts. It may use lcdui fonts, which
		// need an emulated device.
		org.microemu.app.Headless h = new org.microemu.app.Headless();
		java.lang.reflect.Field f = h.getClass().getDeclaredField("emulator");
		f.setAccessible(true);
		((org.microemu.app.Common) f.get(h)).initParams(new ArrayList<>(List.of("--resizableDevice",
				"240", "320")), null, org.microemu.device.j2se.J2SEDevice.class);
		Object touch = GameWorld.chapterTextRanges;

		for (String l : "en fr de it es pt".split(" ")) // en.txt -> lang.dat, fr.txt -> fr.dat, ...
			write((l.equals("en") ? "lang" : l) + ".dat", lang(dataDir.resolve("lang/" + l + ".txt")));
		art(dataDir.resolve("art.txt"));
		sprites(dataDir.resolve("sprites.txt"));
		for (Path p : list("maps")) put("m" + id(p), map(p));
		for (Path p : list("scripts")) put("s" + id(p), script(p));
		write("res_0.pak", archive());
		for (String n : "beach cave forest heart mountain title tribal".split(" "))
			write(n + ".mid", midi());
		for (String n : "bow linestress positivefeedback rumble".split(" "))
			write("sfx_" + n + ".wav", wav());
		System.out.println("Pack: " + pak.size() + " archive entries written to " + outDir);
	}

	static void fail(String msg) {
		System.err.println("Pack: " + where + ": " + msg);
		System.exit(1);
	}

	/** The file's lines as {"file:line", text}; '#' comment lines and blank lines are left out. */
	static List<String[]> lines(Path p) throws IOException {
		where = p.toString();
		if (!Files.exists(p)) fail("missing file");
		List<String> all = Files.readAllLines(p);
		List<String[]> r = new ArrayList<>();
		for (int i = 0; i < all.size(); i++) {
			String s = all.get(i).replace("\r", "");
			if (!s.isBlank() && !s.startsWith("#")) r.add(new String[] { p + ":" + (i + 1), s });
		}
		return r;
	}

	/** Sets where and t from a line; returns its first word. */
	static String words(String[] line) {
		where = line[0];
		t = line[1].trim().split("\\s+");
		return t[0];
	}

	/** Fails unless the line has one of the given numbers of values after its first word. */
	static void need(int... counts) {
		for (int c : counts) if (t.length == c + 1) return;
		fail("wrong number of values for " + t[0]);
	}

	static List<Path> list(String dir) {
		File[] fs = dataDir.resolve(dir).toFile().listFiles((d, n) -> n.endsWith(".txt"));
		List<Path> r = new ArrayList<>();
		for (File f : fs == null ? new File[0] : fs) r.add(f.toPath());
		return r;
	}

	static int id(Path p) {
		where = p.toString();
		String n = p.getFileName().toString();
		return num(n.substring(0, n.length() - 4));
	}

	static int num(String s) {
		if (!s.matches("-?[0-9]{1,9}")) fail("not a number: " + s);
		return Integer.parseInt(s);
	}

	static int arg(int i) { return num(t[i]); }

	static int small(int i) {
		int v = arg(i);
		if (v < -128 || v > 127) fail("value out of -128..127: " + v);
		return v;
	}

	static int hex(String s) {
		if (!s.matches("[0-9A-Fa-f]{6}")) fail("not a colour RRGGBB: " + s);
		return Integer.parseInt(s, 16);
	}

	static void put(String name, byte[] b) {
		if (pak.put(name, b) != null) fail("archive entry named twice: " + name);
	}

	static void write(String name, byte[] b) throws IOException {
		Files.write(outDir.resolve(name), b);
	}

	// Language file: int count (highest index + 1), then count UTF strings ("" where missing).
	static byte[] lang(Path p) throws IOException {
		TreeMap<Integer, String> texts = new TreeMap<>();
		for (String[] l : lines(p)) {
			where = l[0];
			int tab = l[1].indexOf('\t');
			int n = tab < 0 ? -1 : num(l[1].substring(0, tab).trim());
			if (n < 0 || texts.put(n, l[1].substring(tab + 1).replace("\\n", "\n")) != null)
				fail("expected a new index: N<TAB>text");
		}
		Out o = new Out();
		int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
		o.writeInt(count);
		for (int i = 0; i < count; i++) o.writeUTF(texts.getOrDefault(i, ""));
		return o.bytes();
	}

	/** A PNG of images side by side, each frameW x h and filled with its colour. */
	static byte[] png(int frameW, int h, int[] colours) throws IOException {
		int w = frameW * colours.length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) img.setRGB(x, y, colours[x / frameW]);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	// art.txt: name width height RRGGBB [loose]. Loose ones go to the jar root, others to the pak.
	static void art(Path p) throws IOException {
		for (String[] l : lines(p)) {
			words(l);
			need(3, 4);
			if (t.length == 5 && !t[4].equals("loose")) fail("expected 'loose', got " + t[4]);
			byte[] b = png(arg(1), arg(2), new int[] { hex(t[3]) });
			if (t.length == 5) write(t[0], b);
			else put(t[0], b);
		}
	}

	// sprites.txt: sprite, colour and seq lines -> Main.loadFrames resources of type 2|8.
	static void sprites(Path p) throws IOException {
		String key = null;
		int w = 0, h = 0;
		int[] colours = null;
		List<int[]> seqs = new ArrayList<>(); // each: frame count, loop, then dur, img pairs
		List<String[]> ls = lines(p);
		ls.add(new String[] { p + ":end", "sprite" });
		for (String[] l : ls) {
			String word = words(l);
			if (word.equals("sprite")) {
				if (key != null) put(key, frames(w, h, colours, seqs));
				if (t.length == 1) break;
				need(5);
				key = t[1];
				w = arg(2);
				h = arg(3);
				colours = new int[arg(4)];
				Arrays.fill(colours, hex(t[5]));
				seqs.clear();
			} else if (key == null) {
				fail("a sprite line must come first");
			} else if (word.equals("colour")) {
				need(2);
				colours[image(t[1], colours)] = hex(t[2]);
			} else if (word.equals("seq") && t.length > 2) {
				int[] s = new int[2 + (t.length - 2) * 2];
				s[0] = t.length - 2;
				s[1] = arg(1);
				for (int i = 2; i < t.length; i++) {
					String[] di = t[i].split(":", -1);
					if (di.length != 2) fail("expected dur:img, got " + t[i]);
					s[2 * i - 2] = num(di[0]);
					s[2 * i - 1] = image(di[1], colours);
				}
				seqs.add(s);
			} else {
				fail("unknown line: " + l[1]);
			}
		}
	}

	static int image(String s, int[] colours) {
		int i = num(s);
		if (i < 0 || i >= colours.length) fail("no image " + i);
		return i;
	}

	static byte[] frames(int w, int h, int[] colours, List<int[]> seqs) throws IOException {
		if (seqs.isEmpty()) { // one sequence holding every image: loop 1, duration 0
			int[] s = new int[2 + colours.length * 2];
			s[0] = colours.length;
			s[1] = 1;
			for (int i = 0; i < colours.length; i++) s[3 + 2 * i] = i;
			seqs.add(s);
		}
		Out o = new Out().b(1, 0, 2 | 8, colours.length).s(w, h, 0);
		byte[] sheet = png(w, h, colours);
		o.writeInt(sheet.length);
		o.write(sheet);
		o.b(seqs.size());
		for (int[] s : seqs) {
			o.b(s[0], s[1]);
			for (int i = 0; i < s[0]; i++) o.b(s[2 + 2 * i], s[3 + 2 * i], 0);
		}
		return o.bytes();
	}

	// Map -> a Main.loadScript resource (version 4): one block layer and one tile list.
	static byte[] map(Path p) throws IOException {
		int[] head = new int[3]; // track, terrain, demo
		Map<Character, Integer> legend = new TreeMap<>();
		List<String> rows = new ArrayList<>();
		List<int[]> places = new ArrayList<>(); // each: row, col, kind, a, b, c, d
		for (String[] l : lines(p)) {
			String word = words(l);
			int k = List.of("track", "terrain", "demo").indexOf(word);
			if (k >= 0 && t.length == 2) head[k] = small(1);
			else if (word.equals("legend") && t.length == 3 && t[1].length() == 1)
				legend.put(t[1].charAt(0), small(2));
			else if (word.equals("row") && t.length == 2) rows.add(t[1]);
			else if (word.equals("place") && t.length >= 4 && t.length <= 8) {
				int[] e = new int[7];
				for (int i = 1; i < t.length; i++) e[i - 1] = i < 3 ? arg(i) : small(i);
				places.add(e);
			} else fail("unknown line: " + l[1]);
		}
		where = p.toString();
		places.add(0, new int[] { 0, 0, 0, head[0], head[1], head[2], 0 }); // entry 0: area header
		int cols = rows.isEmpty() ? 0 : rows.get(0).length(), n = places.size();
		if (cols == 0 || cols > 100 || rows.size() > 127 || n > 127)
			fail("need 1..100 columns, at most 127 rows and 126 places");
		Out layer = new Out().b(0, cols, rows.size(), 0, 1, 0); // slot 0, 1 byte a cell, flags 0
		for (String r : rows) {
			if (r.length() != cols) fail("rows differ in length: " + r);
			for (char c : r.toCharArray()) {
				if (!legend.containsKey(c)) fail("no legend for '" + c + "'");
				layer.b(legend.get(c));
			}
		}
		Out list = new Out().b(0, n);
		for (int[] e : places) list.s(e[1], e[0], 0, 0);
		list.s(n * 7); // data: n offsets, then n entries of 5 bytes
		for (int i = 0; i < n; i++) list.s(i * 5);
		for (int[] e : places) list.b(Arrays.copyOfRange(e, 2, 7));

		Out o = new Out().b(4, 0).s(1, 0, 0, 0); // vi 1, no block data
		o.b(1, 0); // one frame resource: slot 0 is "tiles"
		o.writeUTF("tiles");
		o.s(0);
		o.writeInt(0); // no pages
		o.b(2, 4, 0, 1, 0, 1).s(0); // two objects; capacities: 1 block layer, 1 tile list
		object(o, 1, 1, layer.bytes()); // flags 1: painted
		object(o, 0, 3, list.bytes());
		return o.bytes();
	}

	static void object(Out o, int flags, int type, byte[] odata) throws IOException {
		o.b(0).s(0, 0, 0, 0, 0, 0, flags).b(type).s(odata.length);
		o.write(odata);
	}

	static int[] ints(String s) { // "1,2,3", or "-" for none
		String[] v = s.equals("-") ? new String[0] : s.split(",");
		int[] r = new int[v.length];
		for (int i = 0; i < v.length; i++) r[i] = num(v[i]);
		return r;
	}

	// Stored script: a root ScriptNode(id) whose children are the lines' nodes, serialized.
	static byte[] script(Path p) throws IOException {
		ScriptNode.nextId = 10000;
		ScriptNode root = new ScriptNode(id(p));
		for (String[] l : lines(p)) {
			ScriptNode[] ns = new ScriptNode[1];
			Record r;
			switch (words(l)) {
			case "msg" -> { // msg <text> [<script run after it>]
				need(1, 2);
				ns[0] = ScriptNode.createArrayNode(arg(1), null, null, 11);
				if (t.length == 3) ns[0].data.intValues[2] = arg(2);
			}
			case "trade" -> { // trade <sub> <askText> <doneText> <want,..> <give,..>
				need(5);
				r = (ns[0] = node(11, 0, arg(1), 0, arg(2), arg(3))).data;
				r.intTables[0] = ints(t[4]);
				r.intTables[1] = ints(t[5]);
			}
			// give <scriptId>; chapter <n>: the islander's next steps wait for chapter n
			case "give", "chapter" -> { need(1); ns[0] = node(36, 0, arg(1)); }
			case "set" -> { need(3); ns[0] = ScriptNode.createTripleNode(arg(1), arg(2), arg(3)); }
			case "move" -> { // move <actor> <row> <col> <layer> <facing> [walk]
				need(5, 6);
				if (t.length == 7 && !t[6].equals("walk")) fail("expected 'walk', got " + t[6]);
				ns[0] = ScriptNode.createRichNode(arg(1), (arg(3) * 24 + 12) << 8,
						(arg(2) * 24 + 12) << 8, false, arg(5), true, false);
				ns[0].data.intValues[3] = arg(4);
				ns[0].data.intValues[7] = arg(1);
				ns[0].data.boolValues[1] = t.length == 6;
			}
			case "wait" -> { need(1); ns = ScriptNode.createTimedPair(arg(1)); }
			case "area" -> { need(1); ns[0] = ScriptNode.createPairNode(arg(1), 1); }
			case "show" -> { need(1); ns[0] = ScriptNode.createValueNode(arg(1)); }
			case "camera" -> {
				need(1);
				ns[0] = ScriptNode.createFlagNode(arg(1), true);
				ns[0].data.intValues[4] = arg(1);
			}
			case "cmd" -> { need(1); ns[0] = ScriptNode.createIntNode(arg(1)); }
			default -> fail("unknown line: " + l[1]);
			}
			for (ScriptNode n : ns) {
				if (n.serialize().length == 0)
					fail("node does not serialize (are GameWorld's Record counts large enough?)");
				root.addChild(n);
			}
		}
		where = p.toString();
		root.cursor = 0;
		byte[] b = root.serialize();
		if (b.length == 0) fail("script does not serialize");
		return b;
	}

	/** A node with this opcode and a new Record of this type holding these first ints. */
	static ScriptNode node(int type, int opcode, int... ints) {
		ScriptNode n = new ScriptNode();
		n.data = new Record(type);
		n.opcode = opcode;
		System.arraycopy(ints, 0, n.data.intValues, 0, ints.length);
		return n;
	}

	// res_0.pak: short base, short count, per entry UTF name, int offset from base, int size.
	static byte[] archive() throws IOException {
		Out table = new Out();
		int offset = 0;
		for (Map.Entry<String, byte[]> e : pak.entrySet()) {
			table.writeUTF(e.getKey());
			table.writeInt(offset);
			table.writeInt(e.getValue().length);
			offset += e.getValue().length;
		}
		int base = 4 + table.size();
		where = "res_0.pak";
		if (base > 32767) fail("header too long: " + base);
		Out o = new Out().s(base, pak.size());
		o.write(table.bytes());
		for (byte[] v : pak.values()) o.write(v);
		return o.bytes();
	}

	// Format 0 MIDI file, one track: one quarter note of middle C, then end of track.
	static byte[] midi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 12,
				0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0 };
	}

	// PCM WAV, 8 kHz, 8-bit mono, 0.1 s of silence (value 128). RIFF fields are little-endian.
	static byte[] wav() {
		int n = 800;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000);
		b.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		while (b.hasRemaining()) b.put((byte) 128);
		return b.array();
	}
}
