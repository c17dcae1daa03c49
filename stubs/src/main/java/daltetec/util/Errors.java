// Stand-in for the host application's Errors: calls whose failures are suppressed.
package daltetec.util;

public class Errors {
	public static Errors suppress() {
		return new Errors();
	}

	public Runnable wrap(Runnable call) {
		return () -> {
			try {
				call.run();
			} catch (RuntimeException ignored) {
			}
		};
	}
}
