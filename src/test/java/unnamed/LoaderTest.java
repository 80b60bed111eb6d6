/*
 * Writes small packs entry by entry into memory, saves them under target/test-classes/testpack so
 * that the loader finds them as /testpack/P.pk, and steps the loader by hand. Each entry's key
 * holds the entry's byte offset in the pack in its high word and its id in its low word. loader
 * writes the pack, starts a loader and queues the keys. The tests then step the loader and inspect
 * what getBytes, getImage and getSprite return. Afterwards the paths go back to the shipped pack,
 * so that later tests find it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loader over small packs that the tests write, in the layout of res/M_3D.spg.
 */
public class LoaderTest {
	/**
	 * Keys of task entries, which the loader runs instead of reading them from the pack;
	 * removeKeys passes over them.
	 */
	private static final long TASK_READ = -4294967295L;
	private static final long TASK_TEXTS = -4294967296L;
	private static final File DIR = new File("target/test-classes/testpack");
	/** The icon sheet's PNG, taken from the shipped pack. */
	private static byte[] png;
	/**
	 * The pack being built. Each entry's key records the current size as its offset before the
	 * entry is written.
	 */
	private final ByteArrayOutputStream pack = new ByteArrayOutputStream();

	@BeforeClass
	public static void device() throws Exception {
		Phone.device();
		// The icon PNG is stored like any entry: a length, then 5 bytes of id and type to skip,
		// then the data.
		DataInputStream in = new DataInputStream(new FileInputStream("target/classes/res/M_3D.spg"));
		in.skipBytes(189417);
		png = new byte[in.readInt()];
		in.skipBytes(5);
		in.readFully(png);
		in.close();
		DIR.mkdirs();
	}

	@Before
	public void paths() {
		ResourceLoader.setPaths("/testpack/", ".pk");
		ResourceLoader.setCounts(2, 1, 0, 0);
		// Language index 0 selects cUItext_en.bin, and "url" is what # in a text turns into.
		DeviceLanguage.index = 0;
		AbstractCanvas.infoUrl = "url";
	}

	@After
	public void release() {
		AbstractCanvas.shutdown();
		// Restores the shipped pack's path and suffix for the tests that follow.
		ResourceLoader.setPaths("/res/", ".spg");
	}

	private long entry(int id, int type, byte[] payload) throws IOException {
		// Masking the id stops a negative id from sign-extending over the offset in the high word.
		long key = ((long) pack.size() << 32) | (id & 0xFFFFFFFFL);
		DataOutputStream out = new DataOutputStream(pack);
		out.writeInt(payload.length);
		out.writeInt(id);
		out.writeByte(type);
		out.write(payload);
		return key;
	}

	/** An entry whose payload lies in a file of its own, named in the pack. */
	private long external(int id, int type, String name, byte[] content) throws IOException {
		write(name, content);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		new DataOutputStream(payload).writeInt(content.length);
		payload.write(name.getBytes());
		// The 0x80 bit of the type marks an external entry. Its payload is the content's length
		// followed by the file name.
		return entry(id, type | 0x80, payload.toByteArray());
	}

	private static byte[] sprite(short[] frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The byte count of the frame shorts comes first, then the shorts, then the PNG of the
		// sheet.
		out.writeInt(frames.length * 2);
		for (int i = 0; i < frames.length; i++) {
			out.writeShort(frames[i]);
		}
		out.write(png);
		return bytes.toByteArray();
	}

	private static void write(String name, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		out.write(content);
		out.close();
	}

	private ResourceLoader loader(long[] keys) throws IOException {
		write("P.pk", pack.toByteArray());
		AbstractCanvas.loader = new ResourceLoader();
		// Writes out the finished pack, then has a new loader open it and queue the keys; load
		// answers 0 when it accepts them.
		AbstractCanvas.loader.init(pack.size(), 8, 4096, "P");
		assertEquals(0, AbstractCanvas.loader.load(keys));
		return AbstractCanvas.loader;
	}

	private static void readPack(ResourceLoader loader) {
		// Progress stays at 0 until the pack-reading task has run.
		while (loader.getProgress() == 0) {
			assertEquals(0, loader.step());
		}
	}

	private static void loadAll(ResourceLoader loader) {
		// State 6 lasts while entries remain to load, and every step must succeed.
		while (loader.state == 6) {
			assertEquals(0, loader.step());
		}
	}

	@Test
	public void loadsInlineAndExternalEntriesOfEachTypeAndRunsItsTasks() throws Exception {
		short[] frames = { 1, 0, 0, 12, 12, 6, 6 };
		long bytes = entry(11, 2, new byte[] { 1, 2, 3 });
		long image = entry(12, 1, png);
		long sprite = entry(13, 11, sprite(frames));
		long externalBytes = external(21, 7, "b.bin", new byte[] { 4, 5 });
		long externalImage = external(22, 1, "i.png", png);
		long externalSprite = external(23, 11, "s.spr", sprite(frames));
		// Two texts, each a two-byte little-endian length followed by its bytes. The second text
		// holds the # that becomes the info URL.
		write("cUItext_en.bin", new byte[] { 2, 0, 'A', 'B', 3, 0, 'X', '#', 'Y' });
		ResourceLoader loader = loader(new long[] { TASK_READ, TASK_TEXTS, bytes, image, sprite, externalBytes, externalImage,
				externalSprite });
		loadAll(loader);
		assertArrayEquals(new byte[] { 1, 2, 3 }, loader.getBytes(bytes));
		assertEquals(168, loader.getImage(image).getWidth());
		assertEquals(12, loader.getSprite(sprite).width(0));
		assertArrayEquals(new byte[] { 4, 5 }, loader.getBytes(externalBytes));
		assertEquals(168, loader.getImage(externalImage).getWidth());
		assertEquals(12, loader.getSprite(externalSprite).height(0));
		assertEquals("AB", ResourceLoader.items[0].toString());
		assertEquals("XurlY", ResourceLoader.items[1].toString());
	}

	@Test
	public void progressCountsEntriesForThreeQuartersAndThePackForOne() throws Exception {
		long a = entry(11, 2, new byte[] { 1 });
		long b = entry(12, 2, new byte[] { 2 });
		long c = entry(13, 2, new byte[] { 3 });
		long[] keys = { TASK_READ, a, b, c, a };
		ResourceLoader loader = loader(keys);
		assertEquals(0, loader.getProgress());
		readPack(loader);
		// A second load while this one is still running is refused with -1.
		assertEquals(-1, loader.load(keys));
		// Reading the pack counts for 25. Each later step adds 18, a quarter of 75 rounded down,
		// and the last step lands on exactly 100; a is listed twice.
		int[] expected = { 43, 61, 79, 100 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], loader.getProgress());
			loader.step();
		}
		assertEquals(2, loader.state);
		assertEquals(100, loader.getProgress());
	}

	@Test
	public void anEntryWhoseIdIsNotItsKeysFailsAfterItsRetriesAndStaysNext() throws Exception {
		// The key names id 99, but the entry at that offset has id 98.
		long wrong = ((long) pack.size() << 32) | 99;
		entry(98, 2, new byte[] { 1 });
		long next = entry(12, 2, new byte[] { 2 });
		ResourceLoader loader = loader(new long[] { TASK_READ, wrong, next });
		readPack(loader);
		// Each failing step returns -1, and the loader stays in state 6 with neither entry loaded.
		assertEquals(-1, loader.step());
		assertEquals(-1, loader.step());
		assertNull(loader.getBytes(wrong));
		assertNull(loader.getBytes(next));
		assertEquals(6, loader.state);
	}

	@Test
	public void removeDropsOneIdAndRemoveKeysSkipsTaskEntries() throws Exception {
		// Id 1 is also the low word of the pack-reading task's entry.
		long one = entry(1, 2, new byte[] { 1 });
		long two = entry(2, 2, new byte[] { 2 });
		ResourceLoader loader = loader(new long[] { TASK_READ, one, two });
		loadAll(loader);
		// removeKeys passes over TASK_READ, so one, whose id 1 matches the task key's low word,
		// survives and only two is removed.
		assertEquals(0, loader.removeKeys(new long[] { TASK_READ, two }));
		assertNotNull(loader.getBytes(one));
		assertNull(loader.getBytes(two));
		assertEquals(0, loader.remove(one));
		// Removing an id that is already gone returns -1.
		assertEquals(-1, loader.remove(one));
	}

	@Test
	public void theReloadFlagLoadsTheLastEntryAgain() throws Exception {
		long a = entry(11, 2, new byte[] { 1 });
		long b = entry(12, 2, new byte[] { 2 });
		ResourceLoader loader = loader(new long[] { TASK_READ, a, b, TASK_READ });
		readPack(loader);
		loader.step();
		byte[] first = loader.getBytes(a);
		// Setting reload before a step makes that step load a again into a new array with the same
		// bytes. It also clears the flag and leaves b for the following step.
		AbstractCanvas.reload = true;
		loader.step();
		assertFalse(AbstractCanvas.reload);
		assertNotSame(first, loader.getBytes(a));
		assertArrayEquals(first, loader.getBytes(a));
		assertNull(loader.getBytes(b));
		loader.step();
		byte[] second = loader.getBytes(b);
		assertNotNull(second);
		// The flag undoes b even though a task entry comes next.
		AbstractCanvas.reload = true;
		loader.step();
		assertNotSame(second, loader.getBytes(b));
	}
}
