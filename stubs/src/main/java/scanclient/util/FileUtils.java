// Stand-in for the host application's FileUtils.
package scanclient.util;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static byte[] readBytes(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
