// Stand-in for Amazon Textract: DetectDocumentText over HTTPS on localhost, checked with SigV4, read by tesseract-ocr.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.util.HexFormat;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TextractServer {
	private static final ObjectMapper json = new ObjectMapper();
	private static final Pattern AUTHORIZATION = Pattern.compile(
			"AWS4-HMAC-SHA256 Credential=([^/]+)/(([^/]+)/([^/]+)/([^/]+)/aws4_request), SignedHeaders=([^,]+), Signature=(\\w+)");

	// Arguments: port, access key id, secret key. The certificate is made on the first start.
	public static void main(String[] args) throws Exception {
		File keyStore = new File("stubs/target/localhost.p12");
		char[] password = "changeit".toCharArray();
		if (!keyStore.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "localhost",
					"-dname", "CN=localhost", "-storepass", "changeit", "-keystore", keyStore.getPath()).start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(keyStore, password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> answer(exchange, args[1], args[2]));
		server.start();
	}

	private static void answer(HttpExchange exchange, String accessKeyId, String secretKey) throws IOException {
		int status = 400;
		ObjectNode answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			JsonNode image = json.readTree(body).path("Document").path("Bytes");
			Matcher auth = AUTHORIZATION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			if (!auth.matches() || !auth.group(1).equals(accessKeyId)) {
				answer = error("UnrecognizedClientException", "Unknown access key id");
			} else if (!signature(exchange, body, auth, secretKey).equals(auth.group(7))) {
				status = 403;
				answer = error("InvalidSignatureException", "Signature mismatch");
			} else if (image.isMissingNode()) {
				answer = error("InvalidParameterException", "No Document.Bytes");
			} else {
				answer = detectDocumentText(image.binaryValue());
				status = answer.has("__type") ? 400 : 200;
			}
		} catch (Exception e) {
			status = 500;
			answer = error("InternalServerError", e.toString());
		}
		byte[] bytes = json.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// Signature Version 4: the canonical request, the string to sign, and the key chain over date, region, service and aws4_request.
	private static String signature(HttpExchange exchange, byte[] body, Matcher auth, String secretKey) throws Exception {
		// In this stub the query string is always taken as empty, and X-Amz-Date is never checked
		// for age. AWS, by contrast, signs the query string and rejects requests whose date is too
		// far from its clock.
		StringBuilder canonical = new StringBuilder(exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawPath() + "\n\n");
		for (String header : auth.group(6).split(";")) {
			canonical.append(header + ":" + String.join(",", exchange.getRequestHeaders().get(header)).trim().replaceAll("\\s+", " ") + "\n");
		}
		canonical.append("\n" + auth.group(6) + "\n" + sha256(body));
		String stringToSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + auth.group(2) + "\n"
				+ sha256(canonical.toString().getBytes(UTF_8));
		byte[] key = ("AWS4" + secretKey).getBytes(UTF_8);
		for (String part : new String[] {auth.group(3), auth.group(4), auth.group(5), "aws4_request", stringToSign}) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			key = mac.doFinal(part.getBytes(UTF_8));
		}
		return HexFormat.of().formatHex(key);
	}

	private static String sha256(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	// A LINE block for each line that tesseract reads, each followed by a WORD block for each of its words.
	private static ObjectNode detectDocumentText(byte[] image) throws Exception {
		Path file = Files.write(Files.createTempFile("textract", null), image);
		Process tesseract = new ProcessBuilder("tesseract", file.toString(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String[] rows = new String(tesseract.getInputStream().readAllBytes(), UTF_8).split("\n");
		boolean read = tesseract.waitFor() == 0;
		Files.delete(file);
		if (!read) {
			return error("UnsupportedDocumentException", "Not an image");
		}
		// Textract's answer also carries a PAGE block, DocumentMetadata, block Ids, CHILD
		// relationships from each LINE to its WORDs, and a confidence on LINE blocks. In this stub
		// there are only LINE and WORD blocks, and a line's words are just the WORD blocks that
		// follow it.
		ObjectNode result = json.createObjectNode();
		ArrayNode blocks = result.putArray("Blocks");
		ObjectNode line = null;
		double width = 1, height = 1;
		for (String row : rows) {
			// level, page, block, paragraph, line, word, left, top, width, height, confidence, text
			String[] cells = row.split("\t", -1);
			if (cells[0].equals("1")) {
				width = Double.parseDouble(cells[8]);
				height = Double.parseDouble(cells[9]);
			} else if (cells[0].equals("4")) {
				line = block(blocks, "LINE", cells, width, height).put("Text", "");
			} else if (cells[0].equals("5") && !cells[11].isBlank()) {
				block(blocks, "WORD", cells, width, height).put("Text", cells[11]).put("Confidence", Float.parseFloat(cells[10]));
				line.put("Text", (line.get("Text").asText() + " " + cells[11]).trim());
			}
		}
		return result;
	}

	private static ObjectNode block(ArrayNode blocks, String type, String[] cells, double width, double height) {
		ObjectNode block = blocks.addObject().put("BlockType", type);
		block.putObject("Geometry").putObject("BoundingBox").put("Left", Integer.parseInt(cells[6]) / width).put("Top", Integer.parseInt(cells[7]) / height)
				.put("Width", Integer.parseInt(cells[8]) / width).put("Height", Integer.parseInt(cells[9]) / height);
		return block;
	}

	private static ObjectNode error(String type, String message) {
		return json.createObjectNode().put("__type", type).put("message", message);
	}
}
