package com.s0l.netmon.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;

/**
 * The coordinates from a location service's XML answer: the latitude and longitude attributes of
 * its coordinates element. Both stay null when the answer has none (an error answer).
 */
public class YandexLbsInfo {
	public String lbsLatitude = null;
	public String lbsLongtitude = null;

	/**
	 * Returns null for null, empty or unparseable data.
	 */
	public static YandexLbsInfo parseByteData(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		try {
			YandexLbsInfo info = new YandexLbsInfo();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), null);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "coordinates".equals(parser.getName())) {
					info.lbsLatitude = parser.getAttributeValue(null, "latitude");
					info.lbsLongtitude = parser.getAttributeValue(null, "longitude");
				}
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
