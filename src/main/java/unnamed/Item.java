package unnamed;

/**
 * Subclasses share the public code field, which is left at 0 unless assigned.
 */
public abstract class Item
{
	public int code;

	public Item()
	{
	}
}
