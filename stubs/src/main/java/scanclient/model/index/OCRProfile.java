// Stand-in for the host application's OCRProfile: an OCR profile's named parameters, "" when missing.
package scanclient.model.index;

import java.util.Map;

public record OCRProfile(Map<String, String> parameters) {
	public String getParameter(String name) {
		return parameters.getOrDefault(name, "");
	}
}
