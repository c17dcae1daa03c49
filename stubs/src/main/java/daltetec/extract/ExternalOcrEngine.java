// Stand-in for the host application's ExternalOcrEngine: an OCR engine that a plug-in provides.
package daltetec.extract;

import com.imagetrust.tc.model.object.RecognitionEngine;

import java.awt.Dimension;
import java.util.List;

import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrWord;
import daltetec.util.resource.Resource;

public interface ExternalOcrEngine extends AutoCloseable {
	void initialize();

	void initialize(boolean forceUpdateCredentials);

	OcrPageInfo getPage(Resource inImage) throws OcrException;

	RecognitionEngine getRecognitionEngine();

	long getMaxFileSize();

	boolean hasDimensionLimitations();

	Dimension getMaxDimensions();

	Dimension getMinDimensions();

	@Override
	void close();

	default OcrPage createOcrPageFromWords(List<OcrWord> words, int width, int height, int dpiX, int dpiY) {
		return new OcrPage(words, width, height, dpiX, dpiY);
	}
}
