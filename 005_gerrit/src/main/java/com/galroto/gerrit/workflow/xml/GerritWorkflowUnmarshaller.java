package com.galroto.gerrit.workflow.xml;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Unmarshaller of XML Workflow definition. */
public class GerritWorkflowUnmarshaller {

  private static final Logger LOG = LoggerFactory.getLogger(GerritWorkflowUnmarshaller.class);

  private static final String XSD_FILE = "GerritWorkflow-1.0.1.xsd";
  /**
   * Schema and context are built once, when the class loads. A failure there surfaces as an
   * initialization error on first use.
   */
  private static final Schema schema = initSchema();
  private static final JAXBContext jaxbContext = initJaxbContext();

  /**
   * Unmarshalling of XML Document to {@link GerritWorkflow}.
   * 
   * @param xml - XML String representation of {@link GerritWorkflow}
   * @return Optional.of(GerritWorkflow) if success, otherwise Optional.absent()
   */
  public Optional<GerritWorkflow> unmarshal(final String xml) {

    LOG.debug("Workflow to validate:'{}'", xml);

    // Validation runs first on the raw string, so invalid XML never reaches JAXB and yields
    // absent.
    if (!validate(xml)) {

      LOG.error("Failed to validate Workflow:'{}'", xml);

      return Optional.absent();
    }

    LOG.debug("Validation successful.");

    final SAXSource source = new SAXSource(new InputSource(new StringReader(xml)));

    try {

      // A new Unmarshaller per call, because JAXBContext is thread-safe but Unmarshaller instances
      // are not.
      final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      return Optional.of((GerritWorkflow) jaxbUnmarshaller.unmarshal(source));

    } catch (JAXBException e) {

      LOG.error("Failed to unmarshall GerritWorkflow. ", e);
    }

    // Reached only when unmarshalling threw.
    return Optional.absent();
  }

  /**
   * Validation of the given xml if valid against schema.
   * @param xml the GerritWorkflow
   * @return boolean - true valid and vice versa
   */
  private boolean validate(final String xml) {

    try {

      // A new Validator per call, because a Schema can be shared across threads but a Validator
      // cannot.
      final Validator validator = schema.newValidator();

      // external DTDs and schemas are not fetched while reading untrusted input
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

      validator.validate(new StreamSource(new StringReader(xml)));

      return true;

    } catch (SAXException sax) {

      LOG.error("Unable to validate the GerritWorkflow.", sax);

    } catch (IOException ioe) {

      LOG.error("IO exception while validating the GerritWorflow.", ioe);
    }

    // Parse and read errors both end as false, so the caller cannot tell them apart.
    return false;
  }

  /**
   * Creates reusable object for marshalling/unmarshalling a GerritWorkflow.
   * 
   * @return the {@link JAXBContext} for {@link GerritWorkflow}
   */
  private static JAXBContext initJaxbContext() {

    try {

      return JAXBContext.newInstance(GerritWorkflow.class);

    } catch (JAXBException e) {

      throw new RuntimeException("Cannot create JAXB context", e);
    }

  }

  /**
   * Creates reusable object for validating a GerritWorkflow.
   * 
   * @return the {@link Schema} for {@link GerritWorkflow}
   */
  private static Schema initSchema() {

    // This is the W3C XML Schema language URI, the same value as
    // XMLConstants.W3C_XML_SCHEMA_NS_URI.
    final SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

    try {

      // The XSD is looked up relative to this class's package. If it is missing,
      // getResourceAsStream returns null.
      return factory.newSchema(new StreamSource(GerritWorkflowUnmarshaller.class.getResourceAsStream(XSD_FILE)));

    } catch (SAXException e) {

      LOG.error(e.getMessage(), e);
      throw new RuntimeException("Unable to read schema from " + XSD_FILE);
    }
  }

}
