package unnamed;

public final class ExitTask extends v {
	public final void Code() throws Exception {
		t.Code_4.Exceptions_2();
	}
}
