/*
 * Supplies parsed quality gate documents to Guice as a List<Document> provider. The singleton
 * keeps only the folder path, so each get() lists and parses the files again. A missing folder or
 * a listing error yields an empty list, and each parse failure is logged and skipped.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The quality gates a repository can be given: each <code>*.xml</code> review-rule file in the
 * site's <code>etc/qualityGates</code> folder, read anew on every call, in file name order. A file
 * that does not parse is left out.
 */
@Singleton
public class QualityGateProvider implements Provider<List<Document>> {
	static final String QUALITY_GATES_DIR = "qualityGates";
	private static final Logger LOG = LoggerFactory.getLogger(QualityGateProvider.class);

	private final Path dir;

	@Inject
	QualityGateProvider(SitePaths sitePaths) {
		// The path is fixed at construction, but whether the folder exists is checked on each
		// get(), so a folder created later is picked up.
		this.dir = sitePaths.etc_dir.resolve(QUALITY_GATES_DIR);
	}

	@Override
	public List<Document> get() {
		List<Path> files = new ArrayList<>();
		if (Files.isDirectory(dir)) {
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.xml")) {
				for (Path file : stream) {
					files.add(file);
				}
			} catch (IOException e) {
				LOG.error("Cannot list quality gates in " + dir, e);
			}
		}
		// DirectoryStream gives no order, so sorting the paths fixes it: for example a.xml comes
		// before b.xml.
		java.util.Collections.sort(files);
		List<Document> documents = new ArrayList<>();
		for (Path file : files) {
			try {
				// Each file gets a new namespace-aware factory, so elements are matched by
				// namespace URI and not by prefix.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				documents.add(builder.parse(file.toFile()));
			} catch (Exception e) {
				LOG.error("Cannot read quality gate " + file, e);
			}
		}
		return documents;
	}
}
