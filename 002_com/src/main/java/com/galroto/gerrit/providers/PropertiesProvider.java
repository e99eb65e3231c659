/*
 * Reads a Java properties file whose name is supplied at construction through the
 * assisted-injection Factory. Each get re-reads the file and never throws. A null or empty name, a
 * missing or unreadable file, or a load error all still yield a Properties object, with the
 * problem logged at debug level.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesProvider implements Provider<Properties> {
  private static final Logger LOG = LoggerFactory.getLogger(PropertiesProvider.class);
  private final String fileName;

  @Inject
  public PropertiesProvider(@Assisted String fileName) {
    this.fileName = fileName;
  }

  @Override
  public Properties get() {
    Properties fileProperties = new Properties();
    if (Strings.isNullOrEmpty(fileName)) {
      LOG.debug("Empty file name was provided");
      return fileProperties;
    }
    File source = new File(fileName);
    if (source.exists() && source.canRead()) {
      try (FileInputStream sourceStream = new FileInputStream(source)) {
        fileProperties.load(sourceStream);
      } catch (IOException e) {
        // On a read error the object is still returned, holding whatever entries were loaded
        // before the failure.
        LOG.debug("Exception was thrown while properties {}, were loaded", fileName, e);
      }
      return fileProperties;
    }
    LOG.debug("File {}, does not exist or cannot be accessed", fileName);
    return fileProperties;
  }

  public interface Factory {
    PropertiesProvider get(@Assisted String fileName);
  }
}
