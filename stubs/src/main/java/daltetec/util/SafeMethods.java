// Stand-in for the host application's SafeMethods.
package daltetec.util;

import java.io.Closeable;
import java.io.IOException;

public class SafeMethods {
	public static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}
}
