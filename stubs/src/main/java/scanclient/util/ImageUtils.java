// Stand-in for the host application's ImageUtils: an image's pixel size, and its DPI where it has one, else 72.
package scanclient.util;

import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.w3c.dom.Element;

public class ImageUtils {
	public static RenditionInfo getImageSize(File file) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("Not an image: " + file);
			}
			ImageReader reader = readers.next();
			reader.setInput(in);
			Element metadata = (Element) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
			return new RenditionInfo(reader.getWidth(0), reader.getHeight(0), dpi(metadata, "HorizontalPixelSize"), dpi(metadata, "VerticalPixelSize"));
		}
	}

	private static int dpi(Element metadata, String millimetresPerPixel) {
		Element size = (Element) metadata.getElementsByTagName(millimetresPerPixel).item(0);
		return size == null ? 72 : Math.round(25.4f / Float.parseFloat(size.getAttribute("value")));
	}
}
