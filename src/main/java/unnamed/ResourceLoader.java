/*
 * Loads resources from a packed data file into a cache keyed by integer id, handling one list
 * entry per step, and tracks load progress. setup sizes the buffers and sets the state in
 * super.state to 2 (idle); load accepts a key list and switches to 6, after which each step call
 * passes one key to process. Each long key carries a header offset into the pack in its high 32
 * bits and the cache id in its low 32 bits; a high word of -1 instead marks a task entry whose low
 * word is a task slot. loadChunk reads the pack bytes into data, and entries are decoded only
 * after it reaches the end. The getters then look up images, sprites and byte arrays by id through
 * the one shared cacheKey.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * State lives in super.state: load only accepts 2, step only works in 6, and getProgress reports
 * 100 for 2.
 */
public final class ResourceLoader extends Item {

	/** The Constant MBOOSTER_MAX_INSTANCES. */
	public static final int MBOOSTER_MAX_INSTANCES = 1;

	/** The image read buffer. */
	private static byte[] imageBuffer;

	/** The file name. */
	private static String fileName = "M_3D";

	/** The resource path. */
	private static String resourcePath = "/res/";

	/** The pack extension. */
	private static String extension = ".spg";

	/** The text file extension. */
	private static String binExtension = ".bin";

	/** The Constant LANGUAGES. */
	public static final String[] LANGUAGES = new String[]{ "en", "fr", "it", "de", "es", "nl", "pt" };

	/** The file name path. */
	private static StringBuffer pathBuffer;

	/** The keys to load. */
	public long[] keys;

	/** The index. */
	private int index;

	/** The stream being read. */
	private InputStream inputStream;

	/** The data stream. */
	private DataInputStream dataStream;

	/** Whether the pack data has been read completely. */
	private boolean eof;

	/** The pack bytes. */
	private byte[] data;

	/** The tasks. */
	private Task[] tasks;

	/** The resource cache. */
	private Hashtable cache;

	/** The cache search key. */
	private Key cacheKey;

	/** The remaining load retries. */
	private int retries;

	/** The last loaded key. */
	private long currentKey = -1;

	/** The pack bytes read so far. */
	private int readOffset = 0;

	/** The progress. */
	private int progress = -1;

	/** The items count. */
	public static int itemCount;

	/** The item index. */
	public static int itemIndex;

	/** The language items. */
	public static ByteText[] items;

	/** The language. */
	public int language = DeviceLanguage.index;

	/**
	 * Sets the paths.
	 *
	 * @param path
	 *            the path
	 * @param ext
	 *            the extension
	 */
	public static void setPaths(String path, String ext) {
		// Must be called before setup, which copies resourcePath into pathBuffer; loadChunk reads
		// resourcePath and extension only when it first opens the pack stream.
		resourcePath = path;
		extension = ext;
	}

	/**
	 * Sets up the loader.
	 *
	 * @param len
	 *            the len
	 * @param cacheSize
	 *            the cache size
	 * @param bufferSize
	 *            the buffer size
	 * @param fname
	 *            the fname
	 * @return the int
	 */
	public final int init(int len, int cacheSize, int bufferSize, String fname) {
		return setup(len, cacheSize, bufferSize, fname);
	}

	/**
	 * Sets up the pack buffer, the task slots, the cache and the image buffer.
	 *
	 * @param packLength
	 *            the pack length
	 * @param cacheSize
	 *            the cache size
	 * @param bufferSize
	 *            the buffer size
	 * @param fname
	 *            the fname
	 * @return the int
	 */
	private int setup(int packLength, int cacheSize, int bufferSize, String fname) {
		fileName = fname;
		// A non-positive packLength leaves data null, so loadChunk returns at once, eof never
		// becomes true and loadEntry decodes nothing.
		if (packLength > 0) {
			data = new byte[packLength];
		} else {
			data = null;
		}
		// Four task slots, of which setup fills 0 and 1; a task entry's low word picks the slot.
		tasks = new Task[4];
		setTask(1, new StartTask());
		setTask(0, new ExitTask());
		pathBuffer = new StringBuffer(128);
		// pathBuffer keeps resourcePath as a fixed prefix; loadEntry appends a file name after it
		// and trims back to this prefix afterwards.
		pathBuffer.insert(0, resourcePath);
		cache = new Hashtable(cacheSize);
		cacheKey = new Key(0);
		// readImage decodes external images through this one buffer, so such an image must be no
		// larger than bufferSize.
		imageBuffer = new byte[bufferSize];
		super.state = 2;
		retries = 3;
		return 0;
	}

	/**
	 * Release.
	 *
	 * @return the int
	 */
	public final int release() {
		// Leaves super.state untouched and also clears the static items, so language texts must be
		// loaded again afterwards.
		int i = 0;
		while (i < tasks.length) {
			tasks[i] = null;
			i++;
		}
		tasks = null;
		items = null;
		cache = null;
		cacheKey = null;
		pathBuffer = null;
		data = null;
		return 0;
	}

	/**
	 * Step.
	 *
	 * @return the int
	 */
	public final int step() {
		int step = 0;
		// Outside state 6 a step does nothing and returns 0; while loading it returns process's
		// result, -1 when an entry could not be cached.
		if (super.state == 6) {
			step = process();
		}
		return step;
	}

	/**
	 * Gets the image.
	 *
	 * @param key
	 *            the key
	 * @return the image
	 */
	public final Image getImage(long key) {
		// Only the low 32 bits of key serve as the cache id, and the shared cacheKey is
		// overwritten by every lookup and insertion.
		cacheKey.value = (int) key;
		return (Image) cache.get(cacheKey);
	}

	/**
	 * Returns the sprite built from a type 11 entry, or null if the id is not cached.
	 */
	public final Sprite getSprite(long key) {
		cacheKey.value = (int) key;
		return (Sprite) cache.get(cacheKey);
	}

	/**
	 * Starts loading a list of keys.
	 *
	 * @param newKeys
	 *            the keys to load
	 * @return the int
	 */
	public final int load(long[] newKeys) {
		// Only idle state 2 accepts a new list, so a list still being loaded in state 6 is never
		// replaced; -1 reports the refusal.
		if (super.state == 0) {
			return -1;
		}
		if (super.state != 2) {
			return -1;
		}
		Util.collectGarbage();
		// The array is kept as passed and walked from index 0 by process, one entry per step.
		keys = newKeys;
		index = 0;
		super.state = 6;
		return 0;
	}

	/**
	 * Gets the bytes.
	 *
	 * @param key
	 *            the key
	 * @return the bytes
	 */
	public final byte[] getBytes(long key) {
		cacheKey.value = (int) key;
		// Holds the raw payload of entry types 2, 3, 4, 6 and 7, or null if the id is absent.
		return (byte[]) cache.get(cacheKey);
	}

	/**
	 * Checks whether a key is cached.
	 *
	 * @param key
	 *            the key
	 * @return true, if successful
	 */
	private final boolean hasKey(long key) {
		cacheKey.value = (int) key;
		return cache.containsKey(cacheKey);
	}

	/**
	 * Load chunk.
	 */
	public final void loadChunk() {
		if (data == null) {
			return;
		}
		// Any failure while opening or reading is swallowed, leaving eof false.
		try {
			// The pack stream is opened on the first call and kept open across calls.
			if (inputStream == null) {
				inputStream = getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(fileName)
						.append(extension).toString());
			}
			// Reads at most 1048576 bytes per call, fewer near the end of the buffer, so a large
			// pack fills over several calls.
			int chunkSize = 1048576;
			if (data.length - readOffset < 1048576) {
				chunkSize = data.length - readOffset;
			}
			int len;
			// End of stream, or a zero-length read once readOffset reaches data.length, marks the
			// pack complete: progress is forced to 100 and eof lets loadEntry start decoding.
			if ((len = inputStream.read(data, readOffset, chunkSize)) == -1 || len == 0) {
				progress = 100;
				readOffset = data.length;
				inputStream.close();
				eof = true;
				return;
			}
			readOffset += len;
			// Percentage of the buffer filled, e.g. data.length 1001 and readOffset 500 give
			// 100*1000/500 = 200 and 10000/200 = 50.
			progress = 10000 / (100 * (data.length - 1) / readOffset);
			// When this runs from a task during process, the decrement cancels process's later
			// increment, so the same entry repeats on the next step until the end of the pack is
			// reached.
			index--;
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Process.
	 *
	 * @return the int
	 */
	private final int process() {
		// AbstractCanvas.reload asks to undo the last loaded entry: index steps back, that entry's
		// cached object is removed, and currentKey falls back to the entry before it, or -1. Task
		// entries are never undone, and the flag is cleared either way.
		if (AbstractCanvas.reload) {
			if (index > 0 && (int) (keys[index - 1] >> 32) != -1) {
				index--;
				remove(keys[index]);
				if (index > 0) {
					currentKey = keys[index - 1];
				} else {
					currentKey = -1;
				}
			}
			AbstractCanvas.reload = false;
		}
		long nextKey;
		// A zero key loads nothing; index still advances below.
		if ((nextKey = keys[index]) != 0L) {
			if ((int) (nextKey >> 32) == -1) {
				// The low word of a task entry is its slot; currentKey is reset to -1 afterwards.
				runTask(currentKey, (int) nextKey);
				currentKey = -1;
			} else {
				// Ids already cached are not reloaded, so repeating an id in the list costs
				// nothing.
				if (!hasKey(nextKey)) {
					System.gc();
					retries = 3;
					boolean isLoaded = false;
					// Up to four attempts: the first plus three retries, each failure followed by
					// collectGarbage's half-second pause. Example: retries goes 3 to 2, 1 and 0
					// after three failures and to -1 after the fourth, which returns -1 with index
					// unchanged and state still 6, so the next step tries this key again.
					while (!isLoaded) {
						loadEntry(nextKey);
						cacheKey.value = (int) nextKey;
						// loadEntry caches under the id stored in the entry header, so success
						// here requires that id to equal the key's low word.
						if (cache.get(cacheKey) != null) {
							isLoaded = true;
							currentKey = nextKey;
						} else {
							if (--retries < 0) {
								return -1;
							}
							Util.collectGarbage();
						}
					}
				} else {
					currentKey = nextKey;
				}
			}
		}
		// If the flag was set while the entry was loading, the entry just cached is removed and
		// index steps back, so after the increment below the next step loads this same entry
		// again.
		if (AbstractCanvas.reload) {
			if (index >= 0 && (int) (keys[index] >> 32) != -1) {
				remove(keys[index]);
				Util.collectGarbage();
				index--;
				if (index > 0) {
					currentKey = keys[index - 1];
				} else {
					currentKey = -1;
				}
			}
			AbstractCanvas.reload = false;
		}
		// Once every entry has been handled the loader returns to idle state 2.
		index++;
		if (index == keys.length) {
			super.state = 2;
			Util.collectGarbage();
		}
		return 0;
	}

	private final void runTask(long key, int slot) {
		// Any exception the task throws is swallowed, so process goes on with the next entry.
		Task task = tasks[slot];
		try {
			task.run();
		} catch (Exception localException) {
		}
	}

	/**
	 * Reads an entry from a resource file of its own.
	 *
	 * @param type
	 *            the type
	 * @param dis
	 *            the data stream
	 * @param dataLen
	 *            the data len
	 * @param key
	 *            the key
	 * @throws IOException
	 *             the exception
	 */
	private final void readEntry(byte type, DataInputStream dis, int dataLen, long key) throws IOException {
		// Decodes an entry stored in a separate resource file; types not listed store nothing,
		// which makes process retry and finally fail.
		switch (type) {
		case 1:
			readImage(dis, dataLen, key);
			return;

		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			readBytes(dis, dataLen, key);
			return;
		case 11:
			readSprite(dis, dataLen, key);
		}
	}

	/**
	 * Reads an entry from the pack data.
	 *
	 * @param type
	 *            the type
	 * @param index
	 *            the index
	 * @param dataLen
	 *            the data len
	 * @param key
	 *            the key
	 * @throws Exception
	 *             the exception
	 */
	private final void readEntry(byte type, int index, int dataLen, long key) throws Exception {
		// Same type table as the stream variant, but the payload is read in place from data
		// starting at index.
		switch (type) {
		case 1:
			readImageFromData(index, dataLen, key);
			return;

		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			copyBytes(index, dataLen, key);
			return;
		case 11:
			readSpriteFromData(index, dataLen, key);
		}
	}

	/**
	 * Loads an entry described in the pack data.
	 *
	 * @param key
	 *            the key
	 * @return the byte
	 */
	private final byte loadEntry(long key) {
		int id;
		int offset;
		byte type = -1;
		try {
			// Until loadChunk has read the whole pack nothing is decoded and -1 is returned, so
			// process's attempts fail until eof is set.
			if (this.eof) {
				// The header sits at the key's high word: a big-endian payload length, the
				// big-endian cache id, then one type byte. Example: offset 100 reads the length
				// from 100..103, the id from 104..107 and the type from 108, with the payload
				// starting at 109.
				offset = (int) (key >> 32);

				int dataLen = Util.readIntBE(data, offset);
				offset += 4;
				id = Util.readIntBE(data, offset);
				offset += 4;
				type = data[offset];
				offset++;
				// the high bit marks an entry stored in a separate resource file
				if ((type & ~0x7F) == -128) {
					// type is a signed byte widened to int, so the mask above gives -128 exactly
					// when bit 7 is set; clearing that bit leaves the real type.
					type &= 0x7F;

					// An external payload is a big-endian length to read from the file, followed
					// by dataLen - 4 bytes of file name, one byte per char, appended after the
					// resource path prefix.
					int loadLen = Util.readIntBE(data, offset);
					offset += 4;
					int len = resourcePath.length();
					for (int i = 0; i < dataLen - 4; i++) {
						pathBuffer.append((char) data[offset++]);
					}
					loadFromResource(type, pathBuffer.toString(), loadLen, id);
					// StringBuffer.delete clips its end at the buffer length, so this drops the
					// appended name and leaves resourcePath for the next entry.
					pathBuffer.delete(len, 128 - len);
				} else {
					// For an inline entry the dataLen payload bytes follow the type byte in data.
					readEntry(type, offset, dataLen, id);
				}
			}
		} catch (Exception localException) {
		}
		// Returns the type with the external-file bit cleared, or -1 when the header was not read;
		// exceptions are swallowed, so failures show only as a missing cache entry.
		return type;
	}

	/**
	 * Load from resource.
	 *
	 * @param type
	 *            the type
	 * @param filename
	 *            the filename
	 * @param loadLen
	 *            the length to read
	 * @param key
	 *            the key
	 * @throws IOException
	 *             the exception
	 */
	private final void loadFromResource(byte type, String filename, int loadLen, int key) throws IOException {
		// Reuses the inputStream field that loadChunk uses for the pack.
		inputStream = getClass().getResourceAsStream(filename);
		if (inputStream == null) {
			Util.collectGarbage();
		}
		dataStream = new DataInputStream(inputStream);
		try {
			readEntry(type, dataStream, loadLen, key);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Read sprite.
	 *
	 * @param in
	 *            the in
	 * @param len
	 *            the len
	 * @param key
	 *            the key
	 * @throws IOException
	 *             the exception
	 */
	private final int readSprite(DataInputStream in, int len, long key) throws IOException {
		// Layout: a big-endian size in bytes of the frame data, that many bytes of frame data,
		// then the encoded image in the remaining len - 4 - framesSize bytes. Example: len 1004
		// with framesSize 32 gives 16 frame values and a 968-byte image.
		int framesSize = in.readInt();
		len -= 4;

		byte[] framesBuff = new byte[framesSize];
		in.readFully(framesBuff, 0, framesSize);

		byte[] imgBuff = new byte[len - framesSize];
		in.readFully(imgBuff, 0, imgBuff.length);

		Image img = Image.createImage(imgBuff, 0, imgBuff.length);

		// Each frame value is a big-endian short, so an odd size leaves its last byte unused.
		short[] frames = new short[framesSize / 2];
		for (int i = 0; i < framesSize / 2; i++) {
			frames[i] = Util.readShortBE(framesBuff, i * 2);
		}
		Sprite spr = new Sprite();
		spr.load(img, frames);
		cacheKey.value = (int) key;
		cache.put(cacheKey, spr);
		return 0;
	}

	private final int readSpriteFromData(int offset, int len, long key) throws IOException {
		// Same layout as readSprite but read in place: after the frame loop offset points at the
		// image bytes, which are decoded straight from data with no separate array.
		int framesSize = Util.readIntBE(data, offset);
		len -= 4;
		offset += 4;

		int i = 0;
		short[] frames = new short[framesSize / 2];
		while (i < framesSize / 2) {
			frames[i] = Util.readShortBE(data, offset);
			offset += 2;
			i++;
		}
		Image img = Image.createImage(data, offset, len - framesSize);
		Sprite spr = new Sprite();
		spr.load(img, frames);
		cacheKey.value = (int) key;
		cache.put(cacheKey, spr);
		return 0;
	}

	/**
	 * Read bytes.
	 *
	 * @param in
	 *            the in
	 * @param size
	 *            the size
	 * @param key
	 *            the key
	 * @throws IOException
	 *             the exception
	 */
	private final int readBytes(DataInputStream in, int size, long key) throws IOException {
		// A new array of exactly size bytes; readFully throws EOFException if the file ends early,
		// which loadEntry swallows.
		byte[] dataTmp = new byte[size];
		in.readFully(dataTmp, 0, dataTmp.length);
		cacheKey.value = (int) key;
		cache.put(cacheKey, dataTmp);
		return 0;
	}

	/**
	 * Copy bytes.
	 *
	 * @param index
	 *            the index
	 * @param len
	 *            the len
	 * @param key
	 *            the key
	 * @throws IOException
	 *             the exception
	 */
	private final int copyBytes(int index, int len, long key) throws IOException {
		byte[] dataTmp = new byte[len];
		// Copies the payload out, so the cached array holds only this entry and not the whole pack
		// buffer.
		System.arraycopy(data, index, dataTmp, 0, dataTmp.length);
		cacheKey.value = (int) key;
		cache.put(cacheKey, dataTmp);
		return 0;
	}

	/**
	 * Read Image.
	 *
	 * @param in
	 *            the in
	 * @param size
	 *            the size
	 * @param key
	 *            the key
	 * @throws IOException
	 *             the exception
	 */
	private final int readImage(DataInputStream in, int size, long key) throws IOException {
		// The buffer is reused by the next image once this one is decoded.
		in.readFully(imageBuffer, 0, size);
		Image img = Image.createImage(imageBuffer, 0, size);
		cacheKey.value = (int) key;
		cache.put(cacheKey, img);
		return 0;
	}

	/**
	 * Read image from data.
	 *
	 * @param index
	 *            the index
	 * @param len
	 *            the len
	 * @param key
	 *            the key
	 * @throws Exception
	 *             the exception
	 */
	private final int readImageFromData(int index, int len, long key) throws Exception {
		Image img = Image.createImage(data, index, len);
		cacheKey.value = (int) key;
		cache.put(cacheKey, img);
		return 0;
	}

	/**
	 * Removes the given keys from the cache.
	 *
	 * @param removedKeys
	 *            the keys
	 * @return the int
	 */
	public final int removeKeys(long[] removedKeys) {
		// Task entries (high word -1) are skipped because nothing is cached for them; ids that are
		// not cached are ignored, so this always returns 0.
		for (int i = 0; i < removedKeys.length; i++) {
			if ((int) (removedKeys[i] >> 32) != -1) {
				remove(removedKeys[i]);
			}
		}
		return 0;
	}

	/**
	 * Removes a key's entry from the cache.
	 *
	 * @param key
	 *            the key
	 * @return the int
	 */
	public final int remove(long key) {
		cacheKey.value = (int) key;
		// -1 tells the caller the id was not cached.
		if (cache.remove(cacheKey) == null) {
			return -1;
		}
		return 0;
	}

	/**
	 * Gets the progress.
	 *
	 * @return the progress
	 */
	public final int getProgress() {
		// Idle counts as finished; any state other than 2 or 6 reports 0.
		if (super.state == 2) {
			return 100;
		}
		if (super.state != 6) {
			return 0;
		}
		if (keys.length > 0 && index > 0) {
			// Key progress counts for three quarters and pack-read progress for one quarter.
			// Example: 5 keys with index 2 give 100*4/2 = 200, total 10000/200 = 50, then 12 and
			// 36; a progress of 100 adds 25, returning 61. A progress of -1 contributes 0.
			int total = 10000 / (100 * (keys.length - 1) / index);
			return total / 4 * 3 + progress / 4;
		}
		return 0;
	}

	/**
	 * Sets the counts.
	 *
	 * @param iCount
	 *            the items count
	 * @param iIndex
	 *            the item index
	 * @param pCount
	 *            unused
	 * @param pIndex
	 *            unused
	 */
	public static void setCounts(int iCount, int iIndex, int pCount, int pIndex) {
		// Must run before loadItems, which sizes items from itemCount and changes the entry at
		// itemIndex.
		itemCount = iCount;
		itemIndex = iIndex;

	}

	/**
	 * Loads the language items.
	 */
	public final void loadItems() {
		// Reads the file for LANGUAGES[language] into a local 10240-byte buffer.
		items = new ByteText[itemCount];
		int offset = 0;
		int size = 0;
		byte[] buffer = new byte[10240];
		readResource(
				buffer,
				new StringBuffer().append("cUItext_").append(LANGUAGES[this.language]).append(binExtension)
						.toString());
		try {
			// Each item is a little-endian short length followed by that many bytes; a read past
			// the buffer throws, the exception is printed, parsing stops and the remaining items
			// stay null.
			for (int i = 0; i < itemCount; i++) {
				size = Util.readShortLE(buffer, offset);
				offset += 2;
				items[i] = new ByteText(buffer, offset, size);
				offset += size;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		byte[] hash = { '#' };
		// itemIndex must be below itemCount and its item must have been created.
		items[itemIndex].replace(AbstractCanvas.infoUrl.getBytes(), hash);
		Util.collectGarbage();
	}

	/**
	 * Read resource.
	 *
	 * @param dataOut
	 *            the data
	 * @param filename
	 *            the filename
	 * @return the int
	 */
	private final int readResource(byte[] dataOut, String filename) {
		try {
			// The name is taken relative to resourcePath; 0 means success, -3 a failed read and -4
			// a failure outside the read, such as on close.
			InputStream is = getClass().getResourceAsStream(
					new StringBuffer().append(resourcePath).append(filename).toString());
			int offset = 0;
			int ret = 0;
			DataInputStream dis = new DataInputStream(is);
			try {
				// One read call fills at most dataOut.length bytes and may return fewer; the count
				// is not checked, so bytes left unread keep their previous values.
				dis.read(dataOut);
			} catch (Exception e) {
				ret = -3;
			}
			dis.close();
			return ret;
		} catch (Exception e) {
			return -4;
		}
	}

	private void setTask(int index, Task worker) {
		tasks[index] = worker;
	}
}
