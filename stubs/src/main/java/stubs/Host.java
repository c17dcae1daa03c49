// Stand-in for the host application's start: loads the plug-ins with pf4j and runs the OCR plug-in's jobs.
package stubs;

import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Paths;
import java.util.*;

import org.pf4j.*;

import scanclient.model.index.OCRProfile;
import scanclient.util.ImageUtils;

import daltetec.extract.*;
import daltetec.model.ocr.*;
import daltetec.util.resource.Resource;

public class Host {
	// Arguments: authenticate or ocr, then the profile's name=value parameters and, for ocr, the images.
	public static void main(String[] args) {
		PluginManager plugins = new DefaultPluginManager(Paths.get("target/plugins"));
		plugins.loadPlugins();
		plugins.startPlugins();
		ExternalEngine.Factory factory = (ExternalEngine.Factory) plugins.getPlugin(RecognitionEngine.TEXTRACT_AMAZON.getPluginId()).getPlugin();

		Map<String, String> parameters = new HashMap<>();
		List<File> images = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			if (parameter.length == 2) {
				parameters.put(parameter[0], parameter[1]);
			} else {
				images.add(new File(args[i]));
			}
		}
		OCRProfile profile = new OCRProfile(parameters);

		try {
			if (args[0].equals("authenticate")) {
				factory.testAuthenticate(profile);
				System.out.println("Credentials accepted");
				return;
			}
			try (ExternalOcrEngine engine = factory.createExternalOcrEngine(profile)) {
				System.out.println("Engine " + engine.getRecognitionEngine() + ", requires executors: " + factory.requiresExecutors(profile));
				Dimension min = engine.getMinDimensions(), max = engine.getMaxDimensions();
				for (File image : images) {
					RenditionInfo size = engine.hasDimensionLimitations() ? ImageUtils.getImageSize(image) : null;
					if (image.length() > engine.getMaxFileSize() || size != null && (size.getWidth() < min.width || size.getHeight() < min.height
							|| size.getWidth() > max.width || size.getHeight() > max.height)) {
						System.out.println(image + ": skipped, out of the engine's limits");
						continue;
					}
					OcrPage page = engine.getPage(new Resource(image)).getPage();
					System.out.printf("%s: %dx%d pixels, %dx%d DPI%n", image, page.width(), page.height(), page.dpiX(), page.dpiY());
					for (OcrWord word : page.words()) {
						Rectangle2D box = word.getbBox();
						System.out.printf("  %s %.2f [%.3f %.3f %.3f %.3f]%n", word.getText(), word.getConfidence(), box.getX(), box.getY(), box.getWidth(), box.getHeight());
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
