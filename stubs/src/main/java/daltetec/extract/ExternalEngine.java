// Stand-in for the host application's ExternalEngine: the factory that an engine plug-in provides.
package daltetec.extract;

import java.util.Map;

import scanclient.model.index.OCRProfile;

public interface ExternalEngine {
	interface Factory {
		ExternalOcrEngine createExternalOcrEngine(OCRProfile ocrProfile);

		IntelligentExtractionEngine createIntelligentExtractionEngine(OCRProfile ocrProfile, Map<String, Object> extractionSettings);

		void testAuthenticate(OCRProfile ocrProfile) throws Exception;

		boolean requiresExecutors(OCRProfile ocrProfile);
	}
}
