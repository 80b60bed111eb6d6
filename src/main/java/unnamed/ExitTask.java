package unnamed;

public final class ExitTask extends v {
	public final void run() throws Exception {
		t.Code_4.loadItems();
	}
}
