/*
 * Sends page images to Amazon Textract and turns the returned word blocks into OcrWord objects
 * with page-relative boxes. An engine keeps one config taken from the OCR profile and builds its
 * SDK clients lazily. getPage calls initialize, reads the image bytes and pixel size, and hands
 * the bytes to doFullImageOCR, whose words become the OcrPage. close shuts the clients down and
 * clears the initialized flag, so a later initialize builds them again. authenticate checks
 * credentials with a temporary engine that it closes afterwards.
 */
package daltetec.amazon;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.ClientConfigurationFactory;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.textract.AmazonTextract;
import com.amazonaws.services.textract.AmazonTextractAsyncClientBuilder;
import com.amazonaws.services.textract.AmazonTextractClientBuilder;
import com.amazonaws.services.textract.model.AmazonTextractException;
import com.amazonaws.services.textract.model.Block;
import com.amazonaws.services.textract.model.BlockType;
import com.amazonaws.services.textract.model.BoundingBox;
import com.amazonaws.services.textract.model.DetectDocumentTextRequest;
import com.amazonaws.services.textract.model.DetectDocumentTextResult;
import com.amazonaws.services.textract.model.Document;
import com.amazonaws.services.textract.model.InvalidParameterException;
import com.imagetrust.tc.model.object.AmazonEngineConfig;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.index.OCRProfile;
import scanclient.util.FileUtils;
import scanclient.util.ImageUtils;

import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.OcrException;
import daltetec.graphics.Freeable;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrWord;
import daltetec.util.Errors;
import daltetec.util.SensitiveLogger;
import daltetec.util.resource.Resource;

public class AmazonTextractEngine implements ExternalOcrEngine {

	private static final Logger logger = LogManager.getLogger(AmazonTextractEngine.class);
	private static final Logger sensitiveLogger = LogManager.getLogger(SensitiveLogger.class);

	/**
	 * Set only after both clients are built; initialize skips rebuilding while it is true unless
	 * the rebuild is forced.
	 */
	private boolean initialized = false;
	private AmazonTextract textractClientSync;
	private AmazonTextract textractClientAsync;

	private final AmazonEngineConfig config;

	private AmazonTextractEngine(AmazonEngineConfig config) {
		this.config = config;
	}

	/**
	 * The engine keeps this config for its whole lifetime, so a forced rebuild reads key, secret
	 * and region from the same object.
	 */
	static AmazonTextractEngine getNewInstance(OCRProfile ocrProfile) {
		return new AmazonTextractEngine(AmazonEngineConfig.getConfigFromProfile(ocrProfile));
	}

	@Override
	public void initialize() {
		initialize(false);
	}

	@Override
	public void initialize(boolean forceUpdateCredentials) {
		if (!initialized || forceUpdateCredentials) {
			// Connection, request and socket timeouts are 10, 60 and 120 seconds, and both clients
			// share this configuration.
			ClientConfiguration clientConfiguration = new ClientConfigurationFactory().getConfig()
					.withConnectionTimeout(10_000)
					.withRequestTimeout(60_000)
					.withSocketTimeout(120_000);

			// If key, secret or region is empty, nothing is built and initialized keeps its value,
			// so a first call leaves the engine without clients; authenticate checks the flag to
			// report this.
			if (config != null && !config.getAccessKeyId().isEmpty() && !config.getSecretKey().isEmpty() && !config.getRegion().isEmpty()) {
				// A forced rebuild shuts down the previous clients first; close also resets
				// initialized, which is set again below.
				if (initialized) {
					close();
				}
				BasicAWSCredentials creds = new BasicAWSCredentials(config.getAccessKeyId(), config.getSecretKey());

				this.textractClientSync = AmazonTextractClientBuilder.standard()
						.withClientConfiguration(clientConfiguration)
						.withCredentials(new AWSStaticCredentialsProvider(creds))
						.withRegion(config.getRegion())
						.build();

				this.textractClientAsync = AmazonTextractAsyncClientBuilder.standard()
						.withClientConfiguration(clientConfiguration)
						.withCredentials(new AWSStaticCredentialsProvider(creds))
						.withRegion(config.getRegion())
						.build();

				initialized = true;

				logger.info("Amazon Textract Engine initialized success");
			}
		}
	}

	public static void authenticate(OCRProfile ocrProfile) throws OcrException {
		// Built from the region parameter so error messages always name an endpoint, e.g. region
		// eu-west-1 gives textract.eu-west-1.amazonaws.com; it is replaced below by the client's
		// real endpoint when reflection succeeds.
		String endpoint = "textract." + ocrProfile.getParameter("amazon_region") + ".amazonaws.com";
		// Try-with-resources closes the temporary engine and shuts down its clients whatever the
		// outcome.
		try (AmazonTextractEngine engine = getNewInstance(ocrProfile)) {
			engine.initialize();
			if (!engine.initialized) {
				throw new OcrException("Amazon Textract Engine authentication failure\nService Endpoint: " + endpoint + "\nError: missing key, secret or region", null);
			}

			try {
				Field field = AmazonWebServiceClient.class.getDeclaredField("endpoint");
				field.setAccessible(true);
				endpoint = field.get(engine.textractClientSync).toString();
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// this field is internal to the SDK and not part of its contract
				logger.warn("Amazone Textract client field 'endpoint' is no longer present!");
			}

			// Both a normal return and an InvalidParameterException count as authenticated. Any
			// other Textract error becomes an OcrException carrying the endpoint and the SDK error
			// code, while the OcrException for missing settings passes through the catch
			// unchanged.
			engine.textractClientSync.detectDocumentText(new DetectDocumentTextRequest());
		} catch (AmazonTextractException e) {
			// an empty request is sent; an invalid parameter exception means the credentials were accepted
			if (!(e instanceof InvalidParameterException)) {
				throw new OcrException(String.format("Amazon Textract Engine authentication failure\n" +
								"Service Endpoint: %s\n" +
								"Error: %s",
						endpoint, e.getErrorCode()), e);
			}
		}
	}

	/**
	 * Performs the OCR on the input ByteBuffer using Amazon Textract API.
	 * @param bbImg Input image on which OCR is to be performed.
	 * @return List of OcrWord objects on the page.
	 * @throws OcrException if the recognition fails
	 */
	private List<OcrWord> doFullImageOCR(ByteBuffer bbImg) throws OcrException {
		logger.debug("Amazon multi-OCR starting");

		// The guard is freed in the finally block on both success and failure.
		Freeable.Guard cleanup = Freeable.Guard.get();
		try {

			logger.debug(String.format("Amazon multi-OCR Engine doOCR called with region=%s", this.config.getRegion()));

			// This does nothing when getPage has already initialized the engine.
			this.initialize();

			DetectDocumentTextRequest request = new DetectDocumentTextRequest()
					.withDocument(new Document().withBytes(bbImg));

			logger.debug("Sending recognition request to Textract");
			DetectDocumentTextResult result = textractClientSync.detectDocumentText(request);
			logger.debug("Recognition request successful");

			List<OcrWord> recognizedWords = new ArrayList<>();
			for (Block block : result.getBlocks()) {
				if (sensitiveLogger.isTraceEnabled()) {
					sensitiveLogger.trace("Block text -> {}", block.getText());
				}
				// Only WORD blocks that have a bounding box become words; PAGE and LINE blocks
				// repeat the same text at coarser levels and are skipped.
				if (BlockType.WORD.name().equalsIgnoreCase(block.getBlockType()) &&
						(block.getGeometry() != null) &&
						(block.getGeometry().getBoundingBox() != null)) {
					OcrWord word = OcrWord.createOcrWordFromText(block.getText());
					// For example, a Textract confidence of 87.5 is stored as 0.875.
					word.setConfidence(block.getConfidence() / 100); //Their value varies from 0 to 100

					// Get coordinates of word
					BoundingBox bb = block.getGeometry().getBoundingBox();

					// Box values are fractions of the page size; a negative top or left is clamped
					// to 0 and a width or height above 1 is clamped to 1, e.g. a left of -0.004
					// becomes 0.0.
					double top = (bb.getTop().floatValue() >= 0.0f ? bb.getTop().floatValue() : 0.0);
					double left = (bb.getLeft().floatValue() >= 0.0f ? bb.getLeft().floatValue() : 0.0);
					double width = (bb.getWidth().floatValue() <= 1.0f ? bb.getWidth().floatValue() : 1.0);
					double height = (bb.getHeight().floatValue() <= 1.0f ? bb.getHeight().floatValue() : 1.0);

					word.setbBox(new Rectangle2D.Double(left, top, width, height));

					recognizedWords.add(word);
				}
			}
			return recognizedWords;
		} catch (Exception e) {
			String msg = String.format("Amazon Textract multi-OCR error -> %s", e.getMessage());
			logger.error(msg, e);
			// An OcrException passes through unchanged; any other exception, SDK errors included,
			// is logged and wrapped together with its message.
			throw e instanceof OcrException ? (OcrException) e : new OcrException(msg, e);
		} finally {
			cleanup.free();
		}
	}

	@Override
	public OcrPageInfo getPage(Resource inImage) throws OcrException {
		this.initialize();

		// The image is read twice: as a stream for the bytes sent to Textract, and as a file for
		// its pixel size and DPI.
		File imgFile = inImage.getAsFile();

		try (InputStream fis = inImage.getInputStream()) {
			ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));

			RenditionInfo rendInfo = ImageUtils.getImageSize(imgFile); // Get image details.

			List<OcrWord> ocrWords = doFullImageOCR(bbImg);

			// Word boxes are still fractions at this point; the page width, height and DPI come
			// from the local image, not from Textract.
			OcrPage op = createOcrPageFromWords(ocrWords, rendInfo.getWidth(), rendInfo.getHeight(), rendInfo.getDpiX(), rendInfo.getDpiY());

			// The supplier returns the page that was already built above.
			return new OcrPageInfo(() -> op, 0.0);
		} catch (IOException e) {
			throw new OcrException(e);
		}
	}

	@Override
	public RecognitionEngine getRecognitionEngine() {
		return RecognitionEngine.TEXTRACT_AMAZON;
	}

	@Override
	public long getMaxFileSize() {
		// One byte below 10 MiB (10 × 1024 × 1024 = 10485760).
		return 10485759L;
	}

	@Override
	public boolean hasDimensionLimitations() {
		return false;
	}

	@Override
	public Dimension getMaxDimensions() {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public Dimension getMinDimensions() {
		return new Dimension(0, 0);
	}

	@Override
	public void close() {
		if (textractClientSync != null) {
			// Errors from shutdown are suppressed, so a failing sync client still lets the async
			// client shut down and the flag reset.
			Errors.suppress().wrap(textractClientSync::shutdown).run();
			textractClientSync = null;
		}
		if (textractClientAsync != null) {
			Errors.suppress().wrap(textractClientAsync::shutdown).run();
			textractClientAsync = null;
		}
		this.initialized = false;
		logger.info("Amazon Textract Engine shutdown successfully");
	}
}
