/*
 * Turns a mappings XML string into a TeamForgeGerritMapping. get first validates the text against
 * the XML schema named by filePaths, loaded from the classpath, and only then unmarshals it with
 * JAXB. Any validation or unmarshalling failure is passed to gerritKiller with code 7 instead of
 * being thrown to the caller.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

@Singleton
public class AccessRightReader {

    private final FilePaths filePaths;
    private final GerritKiller gerritKiller;

    @Inject
    AccessRightReader(FilePaths filePaths, GerritKiller gerritKiller) {
        this.filePaths = filePaths;
        this.gerritKiller = gerritKiller;
    }

    /**
     * Validation runs before unmarshalling, so text that breaks the schema never reaches JAXB.
     */
    public TeamForgeGerritMapping get(String mappingsString) {
        validateXmlWithDie(mappingsString);
        return unmarshalMappings(mappingsString);
    }

    /**
     * Public and throwing, unlike get, so callers can check a mappings stream and handle errors
     * themselves; a new schema and validator are built on each call.
     */
    public void validate(InputStream mappings) throws SAXException, IOException {
        StreamSource streamSource = new StreamSource(mappings);

        SchemaFactory factory = SchemaFactory
                .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // The schema file is resolved relative to this class's package unless its name starts with
        // a slash.
        Schema schema = factory.newSchema(new StreamSource(getClass()
                .getResourceAsStream(filePaths.xmlSchemaFileName())));
        Validator validator = schema.newValidator();
        // reject external DTDs and schemas referenced by the validated document
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        validator.validate(streamSource);
    }

    private TeamForgeGerritMapping unmarshalMappings(String mappingsString) {
        try {
            final JAXBContext jaxbContext = JAXBContext
                    .newInstance(TeamForgeGerritMapping.class);
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // Unmarshalling applies no schema of its own; structural checks come only from
            // validate.
            TeamForgeGerritMapping mappings = (TeamForgeGerritMapping) jaxbUnmarshaller
                    .unmarshal(new StreamSource(new StringReader(mappingsString)));
            return mappings;
        } catch (JAXBException e) {
            dieHard("Error while generating Object structure from mappings file", e);
            // Null is returned only if gerritKiller.execute returns instead of ending the process.
            return null;
        }
    }

    private void validateXmlWithDie(String mappingsString) {
        try {
            // The string is encoded as UTF-8 bytes because validate reads an InputStream.
            validate(new ByteArrayInputStream(mappingsString.getBytes(StandardCharsets.UTF_8)));
        } catch (SAXException | IOException e) {
            dieHard("Exception while validating mappings against Schema", e);
        }
    }

    private void dieHard(String msg, Exception e) {
        // Every failure in this class goes out through here with exit code 7.
        gerritKiller.execute(msg, e, 7);
    }
}
