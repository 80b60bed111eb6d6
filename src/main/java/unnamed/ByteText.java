package unnamed;

public final class ByteText {
	public byte[] data;

	public ByteText() {
	}

	public ByteText(byte[] text, int offset, int count) {
		// One extra byte leaves a zero terminator for toText.
		data = new byte[count + 1];
		System.arraycopy(text, offset, data, 0, count);
	}

	// Replaces the first occurrence of oldText with newText.
	public final void replace(byte[] newText, byte[] oldText) {
		int offset;
		if ((offset = indexOf(oldText, 0)) != -1) {
			// The result is one byte shorter or longer per byte of size difference, and the tail
			// copy keeps the trailing zero byte.
			byte[] dest = new byte[data.length - oldText.length
					+ newText.length];
			System.arraycopy(data, 0, dest, 0, offset);
			System.arraycopy(newText, 0, dest, offset, newText.length);
			System.arraycopy(data, offset + oldText.length, dest, offset
					+ newText.length, dest.length
					- (offset + newText.length));
			data = dest;
		}
	}

	private int indexOf(byte[] oldText, int offset) {
		int i = 0;
		int j = offset;
		for (; j < data.length; j++)
			if (data[j] == oldText[i]) {
				i++;
				if (i >= oldText.length)
					break;
			} else {
				// A failed partial match restarts one byte after where it began.
				j -= i;
				i = 0;
			}

		// A match sets j to its last byte, so the start is j minus the pattern length plus one;
		// running off the end gives -1.
		return j >= data.length ? -1 : j - (oldText.length - 1);
	}

	public final String toString() {
		return toText(data);
	}

	// Converts the bytes up to the first zero byte into a string.
	public static String toText(byte[] buf) {
		int index = 0;
		// Stops at the first zero byte; bytes are widened one to one into chars, so only
		// single-byte text reads back correctly.
		for (; index < buf.length && buf[index] != 0; index++);
		char[] chars = new char[index];
		for (int a = 0; a < chars.length; a++)
			chars[a] = (char) buf[a];
		return new String(chars);
	}

	public final int length() {
		return data.length;
	}
}
