// Stand-in for the host application's Freeable, with the guard that frees what was taken under it.
package daltetec.graphics;

public interface Freeable {
	final class Guard {
		public static Guard get() {
			return new Guard();
		}

		public void free() {
		}
	}
}
