package unnamed;

/**
 * The device language: its index in ResourceLoader.LANGUAGES, which a new loader reads; 0 (en)
 * unless set.
 */
public final class DeviceLanguage {
	public static int index;
}
