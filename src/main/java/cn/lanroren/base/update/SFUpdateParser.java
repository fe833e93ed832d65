/*
 * Turns update-list XML text into SFUpdateFileItem objects, each built from one "file" element's
 * attributes. The pull-parser version reads name, ver, desc, size and update. The DOM version
 * reads desc, ver, size, update and url and refuses DOCTYPE declarations. Both URL-decode desc,
 * parse size as an integer and stop at the first bad element.
 */
package cn.lanroren.base.update;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析 xml 文档
 */
public class SFUpdateParser {

	/**
	 * 解析升级配置文件, XmlPullParser 解析方式
	 * 
	 * @param sInput xml 文本
	 * @return 文件项列表
	 */
	public static List<SFUpdateFileItem> readXML(String sInput) {
		// Stays null only if the parser fails before reporting START_DOCUMENT, which is always the
		// first event.
		List<SFUpdateFileItem> files = null;
		SFUpdateFileItem fileItem = null;

		StringReader is = new StringReader(sInput);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is);

			// 循环所有标签
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					files = new ArrayList<SFUpdateFileItem>();
					break;
				case XmlPullParser.START_TAG:
					// Matched case-insensitively. Each opening file tag starts a new item with
					// fresh attribute values.
					if (parser.getName().equalsIgnoreCase("file")) {
						fileItem = new SFUpdateFileItem();
						fileItem.setName(parser.getAttributeValue(null, "name"));
						fileItem.setVer(parser.getAttributeValue(null,"ver"));
						// A missing desc attribute gives null here, and decoding null throws. The
						// catch below then returns only the items added so far. For example, desc
						// "a%20b" decodes to "a b".
						fileItem.setDesc(URLDecoder.decode(parser.getAttributeValue(null, "desc"), "UTF-8"));
						// size must be a whole decimal number, or NumberFormatException stops the
						// parse.
						fileItem.setSize(new Integer(parser.getAttributeValue(null, "size")));
						fileItem.setUpdate(parser.getAttributeValue(null, "update"));
					}
					break;
				case XmlPullParser.END_TAG:
					// An item is added only when its matching end tag is reached. The pull parser
					// also reports an END_TAG for a self-closing file element.
					if (fileItem != null) {
						if (parser.getName().equalsIgnoreCase("file")) {
							files.add(fileItem);
							fileItem = null;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * 解析升级配置文件, DOM 解析方式
	 * 
	 * @param sInput xml 文本
	 * @return 文件项列表
	 */
	public static List<SFUpdateFileItem> readXMLDOM(String sInput) {
		// Created up front, so this method never returns null, even when parsing fails.
		List<SFUpdateFileItem> files = new ArrayList<SFUpdateFileItem>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止 DOCTYPE 声明，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Used only when the factory does not support the DOCTYPE feature. DOCTYPE is then
				// allowed, but entity references are left unexpanded.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset, which must agree with the encoding the
			// parser detects.
			Document doc = builder.parse(new ByteArrayInputStream(sInput.getBytes()));
			Element root = doc.getDocumentElement();
			// Finds every "file" element under the root at any depth. The match is case-sensitive,
			// unlike readXML.
			NodeList items = root.getElementsByTagName("file");
			for (int i = 0; i < items.getLength(); i++) {
				SFUpdateFileItem fileItem = new SFUpdateFileItem();
				Element fileNode = (Element) items.item(i);
				// getAttribute returns an empty string for a missing attribute. A missing desc
				// therefore becomes "", while a missing size throws when parsed below.
				fileItem.setDesc(URLDecoder.decode(fileNode.getAttribute("desc"), "UTF-8"));
				fileItem.setVersion(fileNode.getAttribute("ver"));
				fileItem.setSize(new Integer(fileNode.getAttribute("size")));
				fileItem.setUpdate(fileNode.getAttribute("update"));
				fileItem.setUrl(fileNode.getAttribute("url"));
				files.add(fileItem);
			}
		} catch (Exception e) {
		}
		return files;
	}
}
