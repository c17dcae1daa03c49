// Stand-in for the host application's OcrException.
package daltetec.extract;

public class OcrException extends Exception {
	public OcrException(String message, Throwable cause) {
		super(message, cause);
	}

	public OcrException(Throwable cause) {
		super(cause);
	}
}
