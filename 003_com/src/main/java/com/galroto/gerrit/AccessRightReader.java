package com.galroto.gerrit;

import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Singleton
public class AccessRightReader {
    private static final Logger LOG = LoggerFactory.getLogger(AccessRightReader.class);
    private final FilePaths filePaths;
    /**
     * Set once at construction, before any call can generate the file, so it records whether the
     * file existed beforehand.
     */
    private final boolean isLegacyMappingPresent;

    @Inject
    AccessRightReader(FilePaths filePaths) {
        this.filePaths = filePaths;
        this.isLegacyMappingPresent = verifyIfLegacyMappingsPresent();
    }

    public TeamForgeGerritMapping getTeamForgeGerritMappings() {
        final File file = new File(filePaths.xmlMappingFilePath());
        // The file must exist before it is validated and unmarshalled. A missing one is created
        // from the bundled default.
        ensureMappingConfiguration(file);
        try {
            // A failed validation is only logged. Unmarshalling still runs and raises its own
            // JAXBException on malformed input.
            validateXml();
            final JAXBContext jaxbContext = JAXBContext.newInstance(TeamForgeGerritMapping.class);
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return (TeamForgeGerritMapping) jaxbUnmarshaller.unmarshal(file);
        } catch (JAXBException e) {
            LOG.error("Error while generating Object structure from mappings file", e);
            throw new RuntimeException(e);
        }
    }

    private void ensureMappingConfiguration(File file) {
        try {
            if (!file.exists()) {
                xmlWriter();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private void validateXml() {
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The name has no leading slash, so it resolves relative to this class's package on
            // the classpath.
            Schema schema = factory.newSchema(new StreamSource(getClass().getResourceAsStream(filePaths.xmlSchemaFileName())));
            Validator validator = schema.newValidator();
            validator.validate(new StreamSource(filePaths.xmlMappingFilePath()));
        } catch (SAXException ex) {
                String msg = String.format("Parsing exception while validating %s against Schema", filePaths.xmlMappingFilePath());
                LOG.error(msg, ex);
        } catch (Exception ex) {
                String msg = String.format("Exception while validating %s against Schema", filePaths.xmlMappingFilePath());
                LOG.error(msg, ex);
        }

    }

    public void xmlWriter() throws IOException {
        File file = new File(filePaths.xmlMappingFilePath());
        // An existing file is never overwritten.
        if (file.exists()) {
            LOG.info("TeamForgeGerritMappings.XML file already exists thus not generating it");
            return;
        }
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(IOUtils.toByteArray(getClass().getResourceAsStream(filePaths.defaultXmlMappingFileName())));
            fileOutputStream.flush();
            fileOutputStream.close();
            String msg = String.format("Generated mappings file at location %s", filePaths.xmlMappingFilePath());
            LOG.info(msg);
        } catch (IOException e) {
            // Removes a partly written file, so the next call does not see it as existing and skip
            // generating it.
            file.delete();
            throw e;
        }
    }

    /**
     * True only if the file exists at the moment of the call.
     */
    public boolean verifyIfLegacyMappingsPresent() {
        File file = new File(filePaths.xmlMappingFilePath());
        return file.exists();
    }
}
