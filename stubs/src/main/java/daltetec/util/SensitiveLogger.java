// Stand-in for the host application's SensitiveLogger: the name of the logger for sensitive data.
package daltetec.util;

public class SensitiveLogger {
}
