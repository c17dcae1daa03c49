// Stand-in for the host application's Resource: a file to read.
package daltetec.util.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public record Resource(File file) {
	public File getAsFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
