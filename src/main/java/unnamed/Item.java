package unnamed;

/**
 * Subclasses share the public state field, which is left at 0 unless assigned.
 */
public abstract class Item
{
	public int state;

	public Item()
	{
	}
}
