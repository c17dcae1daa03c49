// Stand-in for the host application's OcrWord: a word's text, confidence (0 to 1) and page-relative box.
package daltetec.model.ocr;

import java.awt.geom.Rectangle2D;

public class OcrWord {
	private final String text;
	private float confidence;
	private Rectangle2D bBox;

	private OcrWord(String text) {
		this.text = text;
	}

	public static OcrWord createOcrWordFromText(String text) {
		return new OcrWord(text);
	}

	public String getText() {
		return text;
	}

	public float getConfidence() {
		return confidence;
	}

	public void setConfidence(float confidence) {
		this.confidence = confidence;
	}

	public Rectangle2D getbBox() {
		return bBox;
	}

	public void setbBox(Rectangle2D bBox) {
		this.bBox = bBox;
	}
}
