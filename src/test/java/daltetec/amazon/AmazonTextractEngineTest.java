/*
 * Starts the local TextractServer with one accepted key pair, draws four known words onto a
 * 900x200 PNG, and loads the plug-in built in target/classes with pf4j to get its engine factory,
 * once for all tests. Each test builds engines from profiles that differ only in the secret, and
 * checks the words and boxes read back, authentication, reuse after close, and failures.
 */
package daltetec.amazon;

import static org.junit.jupiter.api.Assertions.*;

import com.imagetrust.tc.model.object.RecognitionEngine;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.pf4j.*;

import scanclient.model.index.OCRProfile;

import daltetec.extract.*;
import daltetec.model.ocr.*;
import daltetec.util.resource.Resource;
import stubs.TextractServer;

// The plug-in's jobs, loaded with pf4j, against the Textract stand-in.
class AmazonTextractEngineTest {
	private static final List<String> WORDS = List.of("Quick", "brown", "foxes", "jump");
	private static Resource page;
	private static ExternalEngine.Factory factory;

	@BeforeAll
	static void start() throws Exception {
		// Returns once the server is listening; the first run also creates its keystore. Only the
		// key id AKIDTEST with the secret "secret" is accepted.
		TextractServer.main(new String[] {"18443", "AKIDTEST", "secret"});
		BufferedImage image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		// Paints the whole page in the graphics' starting colour, so the black text stands on a
		// plain background.
		graphics.fillRect(0, 0, 900, 200);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, 48));
		graphics.drawString(String.join(" ", WORDS), 40, 120);
		page = new Resource(File.createTempFile("page", ".png"));
		ImageIO.write(image, "png", page.getAsFile());

		PluginManager plugins = new DefaultPluginManager();
		plugins.loadPlugin(Path.of("target/classes"));
		plugins.startPlugins();
		// getPluginId stays null until RecognitionEngine.registerPluginFactory is called, so this
		// lookup relies on the plug-in's start having bound TEXTRACT_AMAZON.
		factory = (ExternalEngine.Factory) plugins.getPlugin(RecognitionEngine.TEXTRACT_AMAZON.getPluginId()).getPlugin();
	}

	/**
	 * The key id and region match the server. Only the secret varies, and any value but "secret"
	 * fails the server's signature check.
	 */
	private static OCRProfile profile(String secret) {
		return new OCRProfile(Map.of("amazon_access_key_id", "AKIDTEST", "amazon_secret_key", secret, "amazon_region", "us-east-1"));
	}

	@Test
	void loadingThePluginBindsItsEngine() {
		assertEquals("ocr-amazon", RecognitionEngine.TEXTRACT_AMAZON.getPluginId());
		assertEquals(RecognitionEngine.TEXTRACT_AMAZON, factory.createExternalOcrEngine(profile("secret")).getRecognitionEngine());
	}

	@Test
	void recognisesEachWordOnceInItsBox() throws Exception {
		OcrPage read = factory.createExternalOcrEngine(profile("secret")).getPage(page).getPage();
		assertEquals(WORDS, read.words().stream().map(OcrWord::getText).toList());
		assertEquals(List.of(900, 200), List.of(read.width(), read.height()));
		// Each box must start to the right of the previous one and lie inside the page on a 0 to 1
		// scale. For example, "Quick" is drawn at x=40 of 900, so its box should start near 0.044.
		double left = 0;
		for (OcrWord word : read.words()) {
			// The server passes tesseract's 0 to 100 confidence on unchanged, so this holds only
			// if the engine scales it to at most 1.
			assertTrue(word.getConfidence() > 0.5 && word.getConfidence() <= 1);
			assertTrue(word.getbBox().getX() > left && word.getbBox().getY() > 0 && word.getbBox().getMaxX() < 1 && word.getbBox().getMaxY() < 1);
			left = word.getbBox().getX();
		}
	}

	@Test
	void authenticationAcceptsTheKeyPairAndNamesEndpointAndErrorOtherwise() throws Exception {
		factory.testAuthenticate(profile("secret"));
		String message = assertThrows(OcrException.class, () -> factory.testAuthenticate(profile("wrong"))).getMessage();
		assertTrue(message.contains("https://localhost:18443") && message.contains("InvalidSignatureException"), message);
		assertThrows(OcrException.class, () -> factory.testAuthenticate(profile("")));
	}

	@Test
	void closedEngineRebuildsItsClients() throws Exception {
		ExternalOcrEngine engine = factory.createExternalOcrEngine(profile("secret"));
		engine.initialize();
		engine.close();
		assertEquals(WORDS.size(), engine.getPage(page).getPage().words().size());
	}

	@Test
	void recognitionFailsWithoutSecretOrImage() throws Exception {
		// Only engine.getPage is called here, so the failure must be raised there and not later by
		// the page supplier.
		assertThrows(OcrException.class, () -> factory.createExternalOcrEngine(profile("")).getPage(page));
		Path text = Files.writeString(Files.createTempFile("page", ".txt"), "not an image");
		assertThrows(OcrException.class, () -> factory.createExternalOcrEngine(profile("secret")).getPage(new Resource(text.toFile())));
	}
}
