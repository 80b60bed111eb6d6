/*
 * Task whose run step asks the shared loader to load a chunk.
 */
package unnamed;

public final class StartTask extends Task {
	public final void run() throws Exception {
		AbstractCanvas.loader.loadChunk();
	}
}
