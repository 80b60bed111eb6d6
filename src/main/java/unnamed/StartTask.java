package unnamed;

public final class StartTask extends v {
	public final void run() throws Exception {
		t.Code_4.loadChunk();
	}
}
