package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.common.base.Function;

import java.io.StringReader;
import java.io.StringWriter;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Quality gate XML (a review-rule document of the workflow engine): validation against the
 * engine's schema, the one-line form written into rules.pl, and the summary the REST API shows.
 */
public final class QualityGateXmlHelper {
	static final String NAME = "name";
	static final String DESCRIPTION = "description";

	public static final Function<Document, QualityGateInfo> DOC_TO_QUALITY_GATE =
			new Function<Document, QualityGateInfo>() {
		@Override
		public QualityGateInfo apply(Document document) {
			QualityGateInfo info = new QualityGateInfo();
			if (document.getDocumentElement() != null) {
				info.setName(attribute(document, NAME));
				info.setDescription(attribute(document, DESCRIPTION));
			}
			return info;
		}
	};

	private QualityGateXmlHelper() {
	}

	/** 400 InvalidQualityGateXml unless the XML is a review-rule document the engine accepts. */
	public static void validateXML(String xml) throws AppException {
		if (xml == null || !new GerritWorkflowUnmarshaller().unmarshal(xml).isPresent()) {
			throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
					AppException.CODE_INVALID_QUALITY_GATE_XML,
					"The quality gate is not valid review-rule XML.", null, null);
		}
	}

	/** The gate's name and description, and its XML. */
	public static QualityGateInfo getQualityGateInfo(String xml) throws AppException {
		QualityGateInfo info = DOC_TO_QUALITY_GATE.apply(parse(xml));
		info.setXml(xml);
		return info;
	}

	/**
	 * The document on one line, without XML declaration; single quotes become &amp;apos; so the
	 * text fits between the quotes of the rules.pl clause.
	 */
	public static String getFormattedXml(Document document) throws AppException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString().replaceAll(">\\s+<", "><").replace("\r", "").replace("\n", " ")
					.replace("'", "&apos;").trim();
		} catch (Exception e) {
			throw invalid(e);
		}
	}

	/** The XML text in the form {@link #getFormattedXml} gives. */
	public static String format(String xml) throws AppException {
		return getFormattedXml(parse(xml));
	}

	private static Document parse(String xml) throws AppException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw invalid(e);
		}
	}

	private static String attribute(Document document, String name) {
		return document.getDocumentElement().hasAttribute(name)
				? document.getDocumentElement().getAttribute(name) : null;
	}

	private static AppException invalid(Exception e) {
		return new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
				AppException.CODE_INVALID_QUALITY_GATE_XML, "The quality gate XML cannot be read.",
				e.getMessage(), null);
	}
}
