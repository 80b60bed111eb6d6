/*
 * Task whose run step asks the shared loader to load its items.
 */
package unnamed;

public final class ExitTask extends Task {
	public final void run() throws Exception {
		AbstractCanvas.loader.loadItems();
	}
}
