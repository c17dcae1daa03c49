// Stand-in for the host application's OcrPage: a page's words, pixel size and DPI.
package daltetec.model.ocr;

import java.util.List;

public record OcrPage(List<OcrWord> words, int width, int height, int dpiX, int dpiY) {
}
