// Stand-in for the host application's OcrPageInfo: a recognised page, supplied on demand.
package daltetec.model.ocr;

import java.util.function.Supplier;

public record OcrPageInfo(Supplier<OcrPage> supplier, double rotation) {
	public OcrPage getPage() {
		return supplier.get();
	}
}
