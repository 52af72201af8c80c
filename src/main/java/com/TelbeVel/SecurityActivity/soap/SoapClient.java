/*
 * Each public method names one service operation and hands its parameters to call as name/value
 * pairs. call writes a SOAP envelope, posts it to the configured url and reads back either the
 * operation's Result element or a fault. The app and api codes given at construction go into every
 * envelope, ahead of the per-call parameters. Every call blocks until the answer has been read or
 * a timeout hits.
 */
package com.TelbeVel.SecurityActivity.soap;

import com.TelbeVel.SecurityActivity.remote.common.ServerResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP 1.1 calls to the label service. Every call also sends the app and api codes. The answer is
 * the text of the <MethodResult> element (one level of XML escaping removed), or the faultstring
 * with success false; null when the service can't be reached or gives no SOAP answer.
 */
public class SoapClient {
	/**
	 * The namespace of every operation element, and the prefix of the SOAPAction header.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";

	private String appCode;
	private String apiCode;
	private String url;

	public SoapClient(String appCode, String apiCode, String url) {
		this.appCode = appCode;
		this.apiCode = apiCode;
		this.url = url;
	}

	// registers this device; the answer is its new UUID
	public ServerResponse fetchDefault() {
		return call("RegisterDevice");
	}

	// one info page
	public ServerResponse fetchById(String id) {
		return call("GetInfoPage", "infoId", id);
	}

	// the app settings for a registered device
	public ServerResponse fetchByKeys(String uuid, String serviceType, String appVersion) {
		return call("GetSettings", "uuid", uuid, "serviceType", serviceType, "appVersion", appVersion);
	}

	// the info pages' versions, "|" between them, in id order
	public ServerResponse fetchLatest() {
		return call("GetInfoVersions");
	}

	// every info page
	public ServerResponse fetchAll() {
		return call("GetInfoPages");
	}

	public ServerResponse createRecord(String uuid, String deviceName, String screenSize, String osVersion,
			String model, String date, String time, String flag, String osBuild, String manufacturer,
			String osType, String languageId, String memorySize, String memoryCache) {
		return call("SaveDevice", "uuid", uuid, "deviceName", deviceName, "screenSize", screenSize,
				"osVersion", osVersion, "model", model, "date", date, "time", time, "flag", flag,
				"osBuild", osBuild, "manufacturer", manufacturer, "osType", osType,
				"languageId", languageId, "memorySize", memorySize, "memoryCache", memoryCache);
	}

	public ServerResponse queryRecords(String labelText, String uuid, String latitude, String longitude,
			String serviceType, boolean scanned) {
		return call("QueryLabel", "labelText", labelText, "uuid", uuid, "latitude", latitude,
				"longitude", longitude, "serviceType", serviceType, "scanned", String.valueOf(scanned));
	}

	/**
	 * nameValuePairs alternate element name and value, so ("infoId", "7") becomes an infoId
	 * element holding 7, placed after the appCode and apiCode elements.
	 */
	private ServerResponse call(String method, String... nameValuePairs) {
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
				.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
				.append("<").append(method).append(" xmlns=\"").append(NAMESPACE).append("\">")
				.append("<appCode>").append(escape(appCode)).append("</appCode>")
				.append("<apiCode>").append(escape(apiCode)).append("</apiCode>");
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			// Only the values are escaped; the element names come from this class's own literals.
			body.append("<").append(nameValuePairs[i]).append(">").append(escape(nameValuePairs[i + 1]))
					.append("</").append(nameValuePairs[i]).append(">");
		}
		body.append("</").append(method).append("></soap:Body></soap:Envelope>");

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection must open within 5 s, and each read may wait at most 10 s; either
			// timeout throws, and the call then yields null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 routes on the quoted SOAPAction, which is the namespace followed by the
			// operation name.
			conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// a fault comes with HTTP 500, its envelope on the error stream
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count;
			// The whole body is read into memory before parsing.
			while ((count = in.read(buf)) != -1) {
				answer.write(buf, 0, count);
			}
			in.close();
			conn.disconnect();

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(answer.toByteArray()));
			// The element is matched by name anywhere in the document, so GetInfoPage looks for
			// GetInfoPageResult; getTextContent joins all the text inside it.
			NodeList result = doc.getElementsByTagName(method + "Result");
			if (result.getLength() > 0) {
				return new ServerResponse(true, result.item(0).getTextContent());
			}
			// An envelope with neither element falls through to null, the same as a network
			// failure.
			NodeList fault = doc.getElementsByTagName("faultstring");
			if (fault.getLength() > 0) {
				return new ServerResponse(false, fault.item(0).getTextContent());
			}
		} catch (Exception e) {
			// not reachable, or no SOAP answer
		}
		return null;
	}

	private static String escape(String value) {
		// A null value becomes an empty element instead of the text "null".
		if (value == null) return "";
		// The ampersand is replaced first so that the ampersands of the later &lt; and &gt; are
		// not escaped again; quotes may stay as they are inside element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
