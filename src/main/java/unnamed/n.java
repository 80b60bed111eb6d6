package unnamed;

/**
 * The device language: its index in s.LANGUAGES, which a new loader reads; 0 (en) unless set.
 */
public final class n {
	public static int Code;
}
