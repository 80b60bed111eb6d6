package unnamed;

/**
 * The type of Gfx.view, which nothing reads or writes yet.
 */
public class View {
}
