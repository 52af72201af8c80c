// Stands in for the label web service the app talks to: the SOAP service at /LabelService.asmx
// (device registration, app settings, info pages, label queries, device records), the update APK
// at /download/app.apk and the key-in result pages at /handleview/<service code>/<label number>.
// Plain HTTP on loopback. Its data comes from labels.xml beside this class (read from the class
// path); the answers are worked out from that data and from what the app sends.
package labelservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class LabelService {
	public static final int PORT = 18765;

	private static final String[] SETTING_TAGS = {"Zoom", "ISO", "Sharpness", "Whitebalance",
			"MajorHtmlEdit", "MinorHtmlEdit", "GeneralHtmlEdit", "OnlineVersion"};
	private static final String[] PRODUCT_TAGS = {"StyleID", "VolumeNo", "StateID",
			"ImageProvider", "EnterpriseID", "EnterpriseName", "ProductID", "ProductName", "ProductEName",
			"ResumeID", "ProduceDate", "HasGarantee", "GaranteeDate", "OfficalUrl", "ServicePhone",
			"ResumeDescription", "ResumeOfficalUrl", "LogisticsID", "Area", "LogisticsDescription",
			"EPLogisticsID", "LogisticsOfficalUrl", "IsActivity", "LocalHtml", "Image", "Image1", "Image2",
			"WebUrl", "Lab05WebUrl", "Lab05BtnImg"};
	// the hosts a scanned label text carries the label number after
	private static final String[] VERIFY_HOSTS = {"verify-one.example", "verify-two.example",
			"verify-three.example"};
	private static final Pattern LABEL_NO = Pattern.compile("\\d{16}");

	/** App settings by tag (Zoom ... OnlineVersion); tests may change them. */
	public final Map<String, String> settings = new ConcurrentHashMap<>();
	/** Info pages by id, each with InfoId, InfoKey, InfoVersion, InfoContent; tests may change them. */
	public final SortedMap<Integer, Map<String, String>> infoPages = new ConcurrentSkipListMap<>();
	/** Products by label number, each its <ProductModel> fields. */
	public final Map<String, Map<String, String>> products = new ConcurrentHashMap<>();
	/** UUIDs of the registered devices. */
	public final Set<String> devices = ConcurrentHashMap.newKeySet();
	/** Label queries: labelText, labelNo, uuid, latitude, longitude, serviceType, scanned, returnCode. */
	public final List<Map<String, String>> queries = new CopyOnWriteArrayList<>();
	/** Device records, by the SOAP argument names of SaveDevice. */
	public final List<Map<String, String>> deviceRecords = new CopyOnWriteArrayList<>();

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	// an empty zip: the update package is only downloaded, never installed here
	private final byte[] apk = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private LabelService(int port) throws Exception {
		load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/LabelService.asmx", this::soap);
		server.createContext("/download/app.apk", ex -> send(ex, 200, "application/vnd.android.package-archive", apk));
		server.createContext("/handleview/", this::page);
		server.setExecutor(executor);
		server.start();
	}

	public static LabelService start(int port) {
		try {
			return new LabelService(port);
		} catch (Exception e) {
			throw new IllegalStateException("label service did not start", e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		LabelService service = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("label service on http://127.0.0.1:" + service.getPort() + "/LabelService.asmx");
		Thread.currentThread().join();
	}

	private void load() throws Exception {
		try (InputStream in = LabelService.class.getResourceAsStream("labels.xml")) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Element e : children(root)) {
				switch (e.getTagName()) {
				case "settings":
					for (Element s : children(e)) settings.put(s.getTagName(), s.getTextContent().trim());
					break;
				case "info":
					Map<String, String> page = new ConcurrentHashMap<>();
					page.put("InfoId", e.getAttribute("id"));
					page.put("InfoKey", e.getAttribute("key"));
					page.put("InfoVersion", e.getAttribute("version"));
					page.put("InfoContent", e.getTextContent().trim());
					infoPages.put(Integer.valueOf(e.getAttribute("id")), page);
					break;
				case "product":
					Map<String, String> product = new ConcurrentHashMap<>();
					for (Element f : children(e)) product.put(f.getTagName(), f.getTextContent().trim());
					products.put(e.getAttribute("label"), product);
					break;
				}
			}
		}
	}

	private static List<Element> children(Node parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) list.add((Element) n);
		}
		return list;
	}

	// POST: the method is the element inside soap:Body, its children the arguments
	private void soap(HttpExchange ex) throws IOException {
		String method = "";
		String result;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Element call = children(doc.getElementsByTagNameNS("*", "Body").item(0)).get(0);
			method = call.getLocalName();
			Map<String, String> args = new LinkedHashMap<>();
			for (Element a : children(call)) args.put(a.getLocalName(), a.getTextContent());
			result = answer(method, args);
		} catch (Exception e) {
			String fault = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
			send(ex, 500, "text/xml; charset=utf-8", fault.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
				+ esc(result) + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	// the result text of a call; an exception becomes a SOAP fault with its message
	private String answer(String method, Map<String, String> args) {
		switch (method) {
		case "RegisterDevice": {
			String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 14).toUpperCase();
			devices.add(uuid);
			return uuid;
		}
		case "GetSettings": {
			if (!devices.contains(args.get("uuid"))) {
				throw new IllegalArgumentException("unknown device " + args.get("uuid"));
			}
			return "<NewDataSet>" + block("Table1", SETTING_TAGS, settings) + "</NewDataSet>";
		}
		case "GetInfoPages": {
			StringBuilder sb = new StringBuilder("<NewDataSet>");
			for (Map<String, String> page : infoPages.values()) sb.append(infoBlock(page));
			return sb.append("</NewDataSet>").toString();
		}
		case "GetInfoPage": {
			Map<String, String> page = infoPages.get(Integer.valueOf(args.get("infoId").trim()));
			return "<NewDataSet>" + (page == null ? "" : infoBlock(page)) + "</NewDataSet>";
		}
		case "GetInfoVersions": {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> page : infoPages.values()) {
				if (sb.length() > 0) sb.append('|');
				sb.append(page.get("InfoVersion"));
			}
			return sb.toString();
		}
		case "SaveDevice":
			deviceRecords.add(new LinkedHashMap<>(args));
			return "true";
		case "QueryLabel":
			return query(args);
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private String infoBlock(Map<String, String> page) {
		return block("Table1", new String[] {"InfoId", "InfoKey", "InfoVersion", "InfoContent"}, page);
	}

	private static String block(String name, String[] tags, Map<String, String> values) {
		return "<" + name + ">" + fields(tags, values) + "</" + name + ">";
	}

	private static String fields(String[] tags, Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			sb.append('<').append(tag).append('>').append(esc(values.getOrDefault(tag, "")))
					.append("</").append(tag).append('>');
		}
		return sb.toString();
	}

	private String query(Map<String, String> args) {
		String text = args.get("labelText");
		boolean scanned = "true".equals(args.get("scanned"));
		String labelNo = scanned ? "" : text.trim();
		if (scanned) {
			for (String host : VERIFY_HOSTS) {
				int at = text.indexOf(host);
				if (at >= 0) {
					Matcher m = LABEL_NO.matcher(text.substring(at + host.length()));
					if (m.find()) labelNo = m.group();
					break;
				}
			}
		}
		Map<String, String> product = products.get(labelNo);
		String state = product == null ? null : product.getOrDefault("StateID", "");
		String code = product == null ? "0001" : state.equals("2") ? "0002" : state.equals("3") ? "0003" : "0000";

		Map<String, String> entry = new LinkedHashMap<>();
		entry.put("labelText", text);
		entry.put("labelNo", labelNo);
		for (String k : new String[] {"uuid", "latitude", "longitude", "serviceType", "scanned"}) {
			entry.put(k, args.getOrDefault(k, ""));
		}
		entry.put("returnCode", code);
		queries.add(entry);

		StringBuilder sb = new StringBuilder("<ProductModel>");
		sb.append("<LabelNo>").append(esc(labelNo)).append("</LabelNo>");
		if (code.equals("0000")) {
			sb.append(fields(PRODUCT_TAGS, product));
		} else if (product != null) {
			sb.append("<StateID>").append(esc(state)).append("</StateID>");
		}
		return sb.append("<ReturnCode>").append(code).append("</ReturnCode></ProductModel>").toString();
	}

	// GET /handleview/<service code>/<label number>: the product's page
	private void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> product = products.get(path.substring(path.lastIndexOf('/') + 1));
		if (product == null) {
			send(ex, 404, "text/plain; charset=utf-8", "unknown label".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = product.getOrDefault("LocalHtml", "");
		if (html.isEmpty()) {
			html = "<html><body><h3>" + esc(product.getOrDefault("ProductName", "")) + "</h3><p>"
					+ esc(product.getOrDefault("EnterpriseName", "")) + "</p></body></html>";
		}
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		ex.close();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
