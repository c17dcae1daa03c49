// Stand-in for the host application's IntelligentExtractionEngine.
package daltetec.extract;

public interface IntelligentExtractionEngine {
}
