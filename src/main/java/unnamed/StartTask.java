package unnamed;

public final class StartTask extends v {
	public final void Code() throws Exception {
		t.Code_4.Code_5();
	}
}
