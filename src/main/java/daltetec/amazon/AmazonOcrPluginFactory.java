/*
 * Plugs the Textract OCR engine into the plugin framework. Loading the class maps the Textract
 * recognition engine to this plugin's id, and the factory methods pass each OCR profile on to the
 * engine, which builds its own config and clients from it.
 */
package daltetec.amazon;

import com.imagetrust.tc.model.object.RecognitionEngine;

import java.util.Map;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

import scanclient.model.index.OCRProfile;

import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.IntelligentExtractionEngine;

public class AmazonOcrPluginFactory extends Plugin implements ExternalEngine.Factory {

    private static final String PLUGIN_ID = "ocr-amazon";

    static {
        // Runs once when the class is loaded, so the mapping exists before any factory method is
        // called.
        RecognitionEngine.registerPluginFactory(RecognitionEngine.TEXTRACT_AMAZON, PLUGIN_ID);
    }

    public AmazonOcrPluginFactory(PluginWrapper plugin) {
        super(plugin);
    }

    @Override
    public ExternalOcrEngine createExternalOcrEngine(OCRProfile ocrProfile) {
        // Each call returns a new engine that is not yet initialized; its clients are built later
        // by initialize or on demand by getPage.
        return AmazonTextractEngine.getNewInstance(ocrProfile);
    }

    @Override
    public IntelligentExtractionEngine createIntelligentExtractionEngine(OCRProfile ocrProfile, Map<String, Object> extractionSettings) {
        throw new RuntimeException("not yet implemented");
    }

    @Override
    public void testAuthenticate(OCRProfile ocrProfile) throws Exception {
        AmazonTextractEngine.authenticate(ocrProfile);
    }

    @Override
    public boolean requiresExecutors(OCRProfile ocrProfile) {
        return false;
    }
}
