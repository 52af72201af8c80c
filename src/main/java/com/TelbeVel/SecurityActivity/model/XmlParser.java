/*
 * Turns escaped XML text into app entities by plain string searching rather than an XML parser.
 * Each public method first unescapes &lt;, &gt; and &amp;, then walks the text by cutting it just
 * past the next record start tag and reading each field as the text between an opening and a
 * closing tag, through the shared TextExtractor. parseCameraSettings and parseProductInfo fill the
 * object passed in and return it, while parseInfoList builds one new ContentInfo per record. An
 * exception inside the loop ends parsing and leaves whatever fields or entries were already set.
 */
package com.TelbeVel.SecurityActivity.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.TelbeVel.SecurityActivity.data.entity.BarcodeResult;
import com.TelbeVel.SecurityActivity.data.entity.CameraSettings;
import com.TelbeVel.SecurityActivity.data.entity.ContentInfo;

import java.util.ArrayList;
import java.util.List;

public class XmlParser {

	/**
	 * Created once in the constructor and used by all three parse methods for every field lookup.
	 */
	private TextExtractor tagExtractor;

	/**
	 * Constructor
	 */

	public XmlParser(Context context) {
		tagExtractor = new TextExtractor();
	}

	/**
	 * 根据Base64的码转成图片
	 */
	private Bitmap decodeBitmap (final String value) {
		// Base64.DEFAULT accepts line breaks in the encoded text; malformed input makes decode
		// throw IllegalArgumentException, which the caller's catch block turns into an end of
		// parsing.
		byte[] code = Base64.decode(value, Base64.DEFAULT);
		// When the bytes are not a decodable image, BitmapFactory returns null and that null is
		// what gets stored in the entity's field.
		return BitmapFactory.decodeByteArray(code, 0, code.length);
	}

	/**
	 * Parse CameraInfo xml
	 */
	public CameraSettings parseCameraSettings(final String escapedXml, final CameraSettings cs) {

		String xml = escapedXml.replace("&lt;", "<");
		xml = xml.replace("&gt;", ">");
		// "&amp;" is decoded last so that an escaped "&amp;lt;" becomes the text "&lt;" rather
		// than "<".
		xml = xml.replace("&amp;", "&");

		try {
			String tmpStr = xml;
			// Each pass moves tmpStr past one "<Table1>" and assigns all eight fields again, so
			// values set on a later pass replace those of an earlier one.
			while (tmpStr.indexOf("<Table1>") != -1) {
				tmpStr = tmpStr.substring(tmpStr.indexOf("<Table1>") + "<Table1>".length());
				cs.zoom = tagExtractor.extractBetween(tmpStr, "<Zoom>", "</Zoom>");
				cs.iso = tagExtractor.extractBetween(tmpStr, "<ISO>", "</ISO>");
				cs.sharpness = tagExtractor.extractBetween(tmpStr, "<Sharpness>", "</Sharpness>");
				cs.whiteBalance = tagExtractor.extractBetween(tmpStr, "<Whitebalance>", "</Whitebalance>");
				cs.majorHtmlEdit = tagExtractor.extractBetween(tmpStr, "<MajorHtmlEdit>", "</MajorHtmlEdit>");
				cs.minorHtmlEdit = tagExtractor.extractBetween(tmpStr, "<MinorHtmlEdit>", "</MinorHtmlEdit>");
				cs.generalHtmlEdit = tagExtractor.extractBetween(tmpStr, "<GeneralHtmlEdit>", "</GeneralHtmlEdit>");
				cs.onlineVersion = tagExtractor.extractBetween(tmpStr, "<OnlineVersion>", "</OnlineVersion>");
			}
		} catch (Exception e) {}

		// The same object that was passed in comes back; if an exception stopped the loop, fields
		// assigned before it keep their new values and the rest keep whatever cs already held.
		return cs;
	}

	/**
	 * Parse Product info xml.
	 */
	public BarcodeResult parseProductInfo(final String escapedXml, final BarcodeResult pi) {

		String xml = escapedXml.replace("&lt;", "<");
		xml = xml.replace("&gt;", ">");
		xml = xml.replace("&amp;", "&");
		try {
			String tmpStr = xml;
			while (tmpStr.indexOf("<ProductModel>") != -1) {
				System.out.println(tagExtractor.extractBetween(tmpStr, "<Image>", "</Image>"));
				tmpStr = tmpStr.substring(tmpStr.indexOf("<ProductModel>") + "<ProductModel>".length());
				// Dropping the xml:space attribute turns tags such as <ProductName
				// xml:space="preserve"> into the bare form that the lookups below search for; it
				// runs only on the remainder after the cut.
				tmpStr = tmpStr.replace(" xml:space=\"preserve\"", "");
				// Fields are assigned in this order, so an exception here, such as malformed
				// Base64 in Image, skips every assignment from styleId down and leaves those
				// fields with their earlier values.
				pi.image = decodeBitmap(tagExtractor.extractBetween(tmpStr, "<Image>", "</Image>"));
				pi.styleId = tagExtractor.extractBetween(tmpStr, "<StyleID>", "</StyleID>");
				pi.volumeNo = tagExtractor.extractBetween(tmpStr, "<VolumeNo>", "</VolumeNo>");
				pi.labelNo = tagExtractor.extractBetween(tmpStr, "<LabelNo>", "</LabelNo>");
				pi.stateId = tagExtractor.extractBetween(tmpStr, "<StateID>", "</StateID>");
				pi.imageProvider = tagExtractor.extractBetween(tmpStr, "<ImageProvider>", "</ImageProvider>");
				pi.enterpriseId = tagExtractor.extractBetween(tmpStr, "<EnterpriseID>", "</EnterpriseID>");
				pi.enterpriseName = tagExtractor.extractBetween(tmpStr, "<EnterpriseName>", "</EnterpriseName>");
				pi.productId = tagExtractor.extractBetween(tmpStr, "<ProductID>", "</ProductID>");
				pi.productName = tagExtractor.extractBetween(tmpStr, "<ProductName>", "</ProductName>");
				pi.productEName = tagExtractor.extractBetween(tmpStr, "<ProductEName>", "</ProductEName>");
				pi.resumeId = tagExtractor.extractBetween(tmpStr, "<ResumeID>", "</ResumeID>");
				pi.produceDate = tagExtractor.extractBetween(tmpStr, "<ProduceDate>", "</ProduceDate>");
				pi.hasGarantee = tagExtractor.extractBetween(tmpStr, "<HasGarantee>", "</HasGarantee>");
				pi.garanteeDate = tagExtractor.extractBetween(tmpStr, "<GaranteeDate>", "</GaranteeDate>");
				pi.officalUrl = tagExtractor.extractBetween(tmpStr, "<OfficalUrl>", "</OfficalUrl>");
				pi.servicePhone = tagExtractor.extractBetween(tmpStr, "<ServicePhone>", "</ServicePhone>");
				pi.resumeDescription = tagExtractor.extractBetween(tmpStr, "<ResumeDescription>", "</ResumeDescription>");
				pi.resumeOfficalUrl = tagExtractor.extractBetween(tmpStr, "<ResumeOfficalUrl>", "</ResumeOfficalUrl>");
				pi.logisticsId = tagExtractor.extractBetween(tmpStr, "<LogisticsID>", "</LogisticsID>");
				pi.area = tagExtractor.extractBetween(tmpStr, "<Area>", "</Area>");
				pi.logisticsDescription = tagExtractor.extractBetween(tmpStr, "<LogisticsDescription>", "</LogisticsDescription>");
				pi.epLogisticsId = tagExtractor.extractBetween(tmpStr, "<EPLogisticsID>", "</EPLogisticsID>");
				pi.logisticsOfficalUrl = tagExtractor.extractBetween(tmpStr, "<LogisticsOfficalUrl>", "</LogisticsOfficalUrl>");
				// isActivity is true only for the exact text Y; y, Yes or an empty value all give
				// false.
				pi.isActivity = tagExtractor.extractBetween(tmpStr, "<IsActivity>", "</IsActivity>").equals("Y");
				pi.localHtml = tagExtractor.extractBetween(tmpStr, "<LocalHtml>", "</LocalHtml>");
				pi.returnCode = tagExtractor.extractBetween(tmpStr, "<ReturnCode>", "</ReturnCode>");

				// Image1, Image2 and Lab05BtnImg go through the same Base64 decoding as Image, so
				// each can end the pass early or come out null.
				pi.image1 = decodeBitmap(tagExtractor.extractBetween(tmpStr, "<Image1>", "</Image1>"));
				pi.image2 = decodeBitmap(tagExtractor.extractBetween(tmpStr, "<Image2>", "</Image2>"));

                pi.webUrl = tagExtractor.extractBetween(tmpStr, "<WebUrl>", "</WebUrl>");
                pi.lab05WebUrl = tagExtractor.extractBetween(tmpStr, "<Lab05WebUrl>", "</Lab05WebUrl>");
                pi.lab05BtnImg = decodeBitmap(tagExtractor.extractBetween(tmpStr, "<Lab05BtnImg>", "</Lab05BtnImg>"));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			Log.e("XmlInfo", e.getMessage());
		}

		// pi comes back even after a failure, so the return value alone does not tell a complete
		// parse from a partial one.
		return pi;
	}

	/**
	 * Parse info list received.
	 */
	public List<ContentInfo> parseInfoList(final String escapedXml) {
		// The list exists before parsing starts, so input with no <Table1> record, or a failure on
		// the first record, yields an empty list rather than null.
		final List<ContentInfo> infoList = new ArrayList<ContentInfo>();

		String xml = escapedXml.replace("&lt;", "<");
		xml = xml.replace("&gt;", ">");
		xml = xml.replace("&amp;", "&");
		try {
			String tmpStr = xml;
			while (tmpStr.indexOf("<Table1>") != -1) {

				tmpStr = tmpStr.substring(tmpStr.indexOf("<Table1>") + "<Table1>".length());
				tmpStr = tmpStr.replace(" xml:space=\"preserve\"", "");
				final ContentInfo info = new ContentInfo();

				info.infoId = tagExtractor.extractBetween(tmpStr, "<InfoId>", "</InfoId>");
				info.infoKey = tagExtractor.extractBetween(tmpStr, "<InfoKey>", "</InfoKey>");
				info.infoVersion = tagExtractor.extractBetween(tmpStr, "<InfoVersion>", "</InfoVersion>");
				info.infoContent = tagExtractor.extractBetween(tmpStr, "<InfoContent>", "</InfoContent>");

				// Added only after all four fields are set, so an exception mid-record drops that
				// record while earlier ones stay; three complete records give three entries.
				infoList.add(info);
			}
		} catch (Exception e) {}

		return infoList;
	}
}
