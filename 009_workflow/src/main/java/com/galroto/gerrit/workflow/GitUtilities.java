/*
 * Reads and writes files on a Gerrit project's refs/meta/config branch by way of temporary local
 * clones. Each operation creates a repository in a fresh temporary directory, fetches
 * refs/meta/config, checks it out as a local branch named config, and then either reads workflow
 * or mapping files from the work tree or writes a file, commits, and pushes HEAD back to
 * refs/meta/config. Push failures are detected from text in the server messages and reported
 * through SWT dialogs run with syncExec on the UI thread. The temporary clone is deleted
 * afterwards, except by getGerritMappingsFile and getRulesFile, which leave it on disk for the
 * caller along with the returned file.
 */
package com.galroto.gerrit.workflow;

import com.galroto.desktop.Activator;
import com.galroto.gerrit.workflow.model.GerritMappings;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class GitUtilities {

	public final static String TF_PROJECTS = "TF-Projects";
	/**
	 * Name of the mappings file in the config branch. getConfigWorkflows skips it even though it
	 * ends in .xml.
	 */
	public final static String TEAMFORGE_GERRIT_MAPPINGS = "TeamForgeGerritMappings.xml";
	public final static String RULES = "rules.pl";

	/**
	 * Static so the anonymous Runnable in writeConfigFile can assign it, because a captured local
	 * would have to be final. It is shared by every call, so writeConfigFile resets it first.
	 * removeConfigFile and writeMappingsFile use their own local flag instead.
	 */
	private static boolean cancel = false;

	public static Repository createRepository(String workingPath)
			throws Exception {
		// Create a new repository in the specified directory
		File workingDir = new File(workingPath);
		Git.init().setDirectory(workingDir).call();
		Repository newRepo = FileRepositoryBuilder.create(new File(workingDir
				.getAbsolutePath(), Constants.DOT_GIT));
		newRepo.close();
		return newRepo;
	}

	public static FetchResult fetchRefsMetaConfig(Repository repository,
			String remote, String userName, String password) throws Exception {
		Git git = new Git(repository);
		try {
			List<RefSpec> refs = new ArrayList<RefSpec>();
			// Fetches Gerrit's project configuration branch into a local ref with the same name,
			// so checkoutConfigBranch can start a branch from it.
			refs.add(new RefSpec("refs/meta/config:refs/meta/config"));
			return git.fetch()
					.setCredentialsProvider(
							new UsernamePasswordCredentialsProvider(userName, password))
					.setRemote(remote).setRefSpecs(refs).call();
		}
		finally {
			git.close();
		}
	}

	public static Ref checkoutConfigBranch(Repository repository)
			throws Exception {
		Git git = new Git(repository);
		try {
			// Checking out a new local branch at the fetched ref fills the work tree with the
			// configuration files. This needs fetchRefsMetaConfig to have run first, or
			// refs/meta/config cannot be resolved.
			return git.checkout().setName("config").setCreateBranch(true)
					.setStartPoint("refs/meta/config").call();
		}
		finally {
			git.close();
		}
	}

	// Fetches refs/meta/config into a new repository at dir and checks it out; on failure the
	// clone is deleted.
	private static Repository cloneConfigBranch(File dir, String remote, String userName,
			String password) throws Exception {
		try {
			Repository repository = createRepository(dir.getAbsolutePath());
			fetchRefsMetaConfig(repository, remote, userName, password);
			checkoutConfigBranch(repository);
			return repository;
		}
		catch (Exception e) {
			delete(dir);
			throw e;
		}
	}

	public static File[] getConfigFiles(String remote, String userName,
			String password) throws Exception {
		// createTempFile reserves a unique name by creating a file, which is then deleted so the
		// path is free for the repository directory.
		File dir = File.createTempFile("gitrepo", ".temp");
		dir.delete();
		Repository repository = cloneConfigBranch(dir, remote, userName, password);
		// Lists the work tree entries, including the .git directory itself. Callers rely on
		// files[0].getParentFile() being the work tree, both for locating files and for deleting
		// the whole clone.
		return repository.getDirectory().getParentFile().listFiles();
	}

	/**
	 * Deletes the workflow's file from the config branch and pushes the commit. It returns true
	 * when the push shows no error or when no file matches the name, in which case nothing is
	 * committed. It returns false after the error dialog has been shown.
	 */
	public static boolean removeConfigFile(String gerritBaseURL,
			String message, GerritWorkflow gw, String userName, String password)
			throws Exception {
		File[] files = null;
		Repository repository = null;
		Git git = null;
		boolean cancel = false;

		try {
			if ((files = getConfigFiles(gerritBaseURL, userName, password)) != null) {
				for (File file : files) {
					if (file.getName().equals(gw.getRepositoryFileName())) {
						repository = FileRepositoryBuilder
								.create(new File(file.getParentFile()
										.getAbsolutePath(), Constants.DOT_GIT));
						git = new Git(repository);
						git.rm().addFilepattern(file.getName()).call();
						git.commit().setMessage(message).call();

						List<RefSpec> refs = new ArrayList<RefSpec>();
						// Pushes the local config branch, which now has the new commit, back over
						// the server's refs/meta/config.
						refs.add(new RefSpec("HEAD:refs/meta/config"));

						Iterable<PushResult> result = git.push()
								.setRemote(gerritBaseURL).setRefSpecs(refs)
								.setCredentialsProvider(
										new UsernamePasswordCredentialsProvider(userName,
												password)).call();
						for (PushResult pushResult : result) {
							// Failures are found by the text of the server messages, not by an
							// exception. This check is case-sensitive, unlike the checks in the
							// write methods.
							if (pushResult.getMessages().contains("error:")) {
								MessageDialog
										.openError(Display.getDefault()
												.getActiveShell(),
												"Remove Review Rules",
												pushResult.getMessages());
								cancel = true;
								break;
							}
						}
						// Only the first file whose name matches is removed.
						break;
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Deletes the whole temporary clone, whether the operation succeeded or threw.
			if (files != null && files.length > 0) {
				delete(files[0].getParentFile());
			}

			if (git != null) {
				git.close();
			}

			if (repository != null) {
				repository.close();
			}
		}
		return !cancel;
	}

	/**
	 * Writes the mappings XML into the config work tree, commits, and pushes. It returns false
	 * when a push result reports an error or a permission refusal.
	 */
	public static boolean writeMappingsFile(String gerritBaseURL,
			String message, String mappingsXml, String userName, String password)
			throws Exception {
		File[] files = null;
		Repository repository = null;
		Git git = null;
		boolean cancel = false;

		try {
			if ((files = getConfigFiles(gerritBaseURL, userName, password)) != null
					&& files.length > 0) {
				File mappingsFile = new File(files[0].getParentFile(),
						TEAMFORGE_GERRIT_MAPPINGS);
				WorkflowXmlHelper.writeToFile(mappingsXml, mappingsFile);

				repository = FileRepositoryBuilder.create(new File(mappingsFile
						.getParentFile().getAbsolutePath(), Constants.DOT_GIT));
				git = new Git(repository);
				// The pattern "." stages everything in the work tree, so a new mappings file is
				// added and an existing one is updated.
				git.add().addFilepattern(".").call();
				git.commit().setMessage(message).call();

				List<RefSpec> refs = new ArrayList<RefSpec>();
				refs.add(new RefSpec("HEAD:refs/meta/config"));

				Iterable<PushResult> result = git.push()
						.setRemote(gerritBaseURL).setRefSpecs(refs)
						.setCredentialsProvider(
								new UsernamePasswordCredentialsProvider(userName, password))
						.call();
				for (final PushResult pushResult : result) {
					if ((pushResult.getMessages() != null && pushResult
							.getMessages().toLowerCase().contains("error:"))
							|| pushResult
									.getMessages()
									.contains(
											"You are not allowed to perform this operation.")) {
						Display display = Display.getDefault();
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								Activator.handleError(
										"Unexpected error occurred while trying to save Gerrit access right mappings",
										new Exception(pushResult.getMessages()));
								// Messages that mention email lead to an offer to open the Git
								// configuration preferences instead of a plain error dialog.
								if (pushResult.getMessages().toLowerCase()
										.contains("email")) {
									if (MessageDialog
											.openQuestion(
													Display.getDefault()
															.getActiveShell(),
													"Save Access Right Mappings",
													pushResult.getMessages()
															+ "\n\nWould you like to configure Git on your machine now?")) {
										openGitPreferences();
									}
								}
								else {
									MessageDialog
											.openError(
													Display.getDefault()
															.getActiveShell(),
													"Save Access Right Mappings",
													pushResult.getMessages());
								}
							}
						});

						// Because syncExec blocks until the dialog is closed, the method returns
						// only after the user has responded.
						cancel = true;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (files != null && files.length > 0) {
				delete(files[0].getParentFile());
			}

			if (git != null) {
				git.close();
			}

			if (repository != null) {
				repository.close();
			}
		}
		return !cancel;
	}

	/**
	 * Saves a workflow as a file in the config branch, asks before replacing a file the workflow
	 * was not loaded from, and pushes. It returns false when the user declines or the push reports
	 * an error.
	 */
	public static boolean writeConfigFile(String gerritBaseURL, String message,
			final GerritWorkflow gw, String userName, String password)
			throws Exception {
		File[] files = null;
		Repository repository = null;
		Git git = null;
		// Resets the shared field, which may still hold the result of an earlier call.
		cancel = false;

		try {
			// The prompt is shown only when the target name differs from the name the workflow was
			// loaded under. A workflow read from rules.pl and saved under rules.pl overwrites it
			// silently. One renamed to a.xml, where a.xml already exists, triggers the question.
			if ((files = getConfigFiles(gerritBaseURL, userName, password)) != null
					&& !gw.getRepositoryFileName().equals(
							gw.getOriginalRepositoryFileName())) {
				for (final File file : files) {
					if (file.getName().equals(gw.getRepositoryFileName())) {
						Display display = Display.getDefault();
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								String message;
								if (file.getName().equals(RULES)) {
									message = "Review rules have already been deployed to this repository.  Do you wish to replace them?";
								}
								else {
									message = "File "
											+ gw.getRepositoryFileName()
											+ " already exists.  Do you wish to replace it?";
								}

								// Answering No sets cancel, which stops the write at the next
								// check. syncExec makes sure this has happened before that check
								// runs.
								cancel = !MessageDialog
										.openQuestion(
												Display.getDefault()
														.getActiveShell(),
												"Save Review Rules", message);
							}
						});
					}
				}
			}

			// Requires at least one listed entry because files[0].getParentFile() supplies the
			// work tree directory.
			if (!cancel && files != null && files.length > 0) {
				File mappingsFile = new File(files[0].getParentFile(),
						gw.getRepositoryFileName());
				// The last argument is false only when the target is rules.pl.
				WorkflowXmlHelper.writeToFile(gw, mappingsFile, !mappingsFile
						.getName().equals(RULES));

				repository = FileRepositoryBuilder.create(new File(mappingsFile
						.getParentFile().getAbsolutePath(), Constants.DOT_GIT));
				git = new Git(repository);
				git.add().addFilepattern(".").call();
				git.commit().setMessage(message).call();

				List<RefSpec> refs = new ArrayList<RefSpec>();
				refs.add(new RefSpec("HEAD:refs/meta/config"));

				Iterable<PushResult> result = git.push()
						.setRemote(gerritBaseURL).setRefSpecs(refs)
						.setCredentialsProvider(
								new UsernamePasswordCredentialsProvider(userName, password))
						.call();
				for (final PushResult pushResult : result) {
					if (pushResult.getMessages().toLowerCase()
							.contains("error:")
							|| pushResult
									.getMessages()
									.contains(
											"You are not allowed to perform this operation.")) {
						Display display = Display.getDefault();
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								Activator.handleError(
										"Unexpected error occurred while trying to save Gerrit review rules",
										new Exception(pushResult.getMessages()));
								if (pushResult.getMessages().toLowerCase()
										.contains("email")) {
									if (MessageDialog
											.openQuestion(
													Display.getDefault()
															.getActiveShell(),
													"Save Review Rules",
													pushResult.getMessages()
															+ "\n\nWould you like to configure Git on your machine now?")) {
										openGitPreferences();
									}
								}
								else {
									MessageDialog
											.openError(
													Display.getDefault()
															.getActiveShell(),
													"Save Review Rules",
													pushResult.getMessages());
								}
							}
						});

						// Only the first failing push result is reported.
						cancel = true;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (files != null && files.length > 0) {
				delete(files[0].getParentFile());
			}

			if (git != null) {
				git.close();
			}

			if (repository != null) {
				repository.close();
			}
		}
		return !cancel;
	}

	/**
	 * Returns null unless the clone contains the mappings file and its content can be read.
	 */
	public static GerritMappings getGerritMappings(String gerritBaseURL,
			String userName, String password) throws Exception {
		File[] files = null;
		GerritMappings mappings = null;

		if ((files = GitUtilities.getConfigFiles(gerritBaseURL, userName,
				password)) != null) {
			try {
				for (File file : files) {
					if (file.getName().equals(TEAMFORGE_GERRIT_MAPPINGS)) {
						String mappingsContent = WorkflowXmlHelper
								.readFile(file);
						if (mappingsContent != null) {
							String xml = getWorkflowXmlFromRulesFile(mappingsContent);
							if (xml != null) {
								System.out.println(xml);
								mappings = new GerritMappings();
							}
						}
						break;
					}
				}
			}
			catch (Exception e) {
				throw e;
			}
			finally {
				// Deletes the clone through its work tree. With an empty listing nothing is
				// deleted.
				if (files.length > 0) {
					delete(files[0].getParentFile());
				}
			}
		}
		return mappings;
	}

	/**
	 * Builds the list of workflows stored in the config branch, with the one embedded in rules.pl
	 * placed first, followed by each standalone .xml workflow. Both names are set to the file
	 * name, so a later save of that workflow under that name does not prompt.
	 */
	public static List<GerritWorkflow> getConfigWorkflows(String gerritBaseURL,
			String userName, String password) throws Exception {
		File[] files = null;
		List<GerritWorkflow> workflows = new ArrayList<GerritWorkflow>();

		if ((files = GitUtilities.getConfigFiles(gerritBaseURL, userName,
				password)) != null) {
			try {
				for (File file : files) {
					String content;
					GerritWorkflow oldWorkflow;
					// The first pass handles only rules.pl. Its workflow element is cut out of the
					// surrounding content before it is parsed.
					if (file.getName().equals(RULES)) {
						if ((content = WorkflowXmlHelper.readFile(file)) != null) {
							String xml = getWorkflowXmlFromRulesFile(content);
							if (xml != null
									&& (oldWorkflow = WorkflowXmlHelper
											.getWorkflow(xml, false)) != null) {
								oldWorkflow.setOriginalRepositoryFileName(file
										.getName());
								oldWorkflow.setRepositoryFileName(file
										.getName());
								workflows.add(oldWorkflow);
							}
						}
					}
				}
				for (File file : files) {
					String content = null;
					GerritWorkflow workflow;
					// The second pass takes every other .xml file except the mappings file. Files
					// that cannot be read or parsed are skipped without error.
					if (file.getName().endsWith(".xml")
							&& !file.getName().equals(TEAMFORGE_GERRIT_MAPPINGS)) {
						if ((content = WorkflowXmlHelper.readFile(file)) != null
								&& (workflow = WorkflowXmlHelper.getWorkflow(
										content, false)) != null) {
							workflow.setOriginalRepositoryFileName(file
									.getName());
							workflow.setRepositoryFileName(file.getName());
							workflows.add(workflow);
						}
					}
				}
			}
			catch (Exception e) {
				throw e;
			}
			finally {
				if (files.length > 0) {
					delete(files[0].getParentFile());
				}
			}
		}
		return workflows;
	}

	public static File getGerritMappingsFile(String remote, String userName,
			String password) throws Exception {
		// The returned file lives inside the temporary clone, which this method leaves on disk.
		// Without the file, or on failure, the clone is deleted here.
		File dir = File.createTempFile("gitrepo", ".temp");
		dir.delete();
		File gerritMappingsFile = null;

		Repository repository = cloneConfigBranch(dir, remote, userName, password);

		File file = new File(repository.getDirectory().getParentFile(),
				TEAMFORGE_GERRIT_MAPPINGS);

		if (file.exists()) {
			gerritMappingsFile = file;
		}
		else {
			delete(dir);
		}

		return gerritMappingsFile;
	}

	/**
	 * The clone returned with the mappings file is deleted here through the file's parent
	 * directory, even if reading it throws.
	 */
	public static String getGerritMappingsFileXml(String remote,
			String userName, String password) throws Exception {
		String xml = null;
		File gerritMappingsFile = getGerritMappingsFile(remote, userName,
				password);

		if (gerritMappingsFile != null) {
			try {
				String gerritMappingsFileContent = WorkflowXmlHelper
						.readFile(gerritMappingsFile);
				if (gerritMappingsFileContent != null) {
					xml = getGerritMappingsXmlFromGerritMappingsFile(gerritMappingsFileContent);
				}
			}
			finally {
				delete(gerritMappingsFile.getParentFile());
			}
		}

		return xml;
	}

	public static File getRulesFile(String remote, String userName,
			String password) throws Exception {
		// As with the mappings file, the clone holding the returned rules file is left on disk, and
		// deleted here without the file or on failure.
		File dir = File.createTempFile("gitrepo", ".temp");
		dir.delete();
		File rulesFile = null;

		Repository repository = cloneConfigBranch(dir, remote, userName, password);

		File file = new File(repository.getDirectory().getParentFile(), RULES);

		if (file.exists()) {
			rulesFile = file;
		}
		else {
			delete(dir);
		}

		return rulesFile;
	}

	/**
	 * As in getGerritMappingsFileXml, the clone left by getRulesFile is deleted once its content
	 * has been read.
	 */
	public static String getRulesFileXml(String remote, String userName,
			String password) throws Exception {
		String xml = null;
		File rulesFile = getRulesFile(remote, userName, password);

		if (rulesFile != null) {
			try {
				String rulesFileContent = WorkflowXmlHelper.readFile(rulesFile);
				if (rulesFileContent != null) {
					xml = getWorkflowXmlFromRulesFile(rulesFileContent);
				}
			}
			finally {
				delete(rulesFile.getParentFile());
			}
		}

		return xml;
	}

	public static void delete(File f) {
		// Deletes children first because File.delete cannot remove a non-empty directory. Failed
		// deletions are ignored.
		if (f.isDirectory()) {
			if (f.exists()) {
				for (File c : f.listFiles()) {
					delete(c);
				}
			}
		}
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Extracts the embedded cn:GerritWorkflow element, from its start tag through its closing tag.
	 */
	public static String getWorkflowXmlFromRulesFile(String rulesFileContent) {
		// Without a complete workflow element the whole content is returned
		String workflowXml = rulesFileContent;
		int index;

		// For content "x<cn:GerritWorkflow a>…</cn:GerritWorkflow>y", the substring runs from the
		// start tag's "<" to the end of the closing tag, dropping x and y. If there is a start tag
		// but no closing tag, the whole content is returned.
		if ((index = rulesFileContent.indexOf("<cn:GerritWorkflow")) != -1) {
			int endIndex;
			if ((endIndex = rulesFileContent.indexOf("</cn:GerritWorkflow>")) != -1) {
				workflowXml = rulesFileContent.substring(index,
						endIndex + "</cn:GerritWorkflow>".length());
			}
		}

		return workflowXml;
	}

	public static String getGerritMappingsXmlFromGerritMappingsFile(
			String gerritMappingsFileContent) {
		return gerritMappingsFileContent;
	}

	/**
	 * Opens the EGit global Git configuration preference page on the active shell. Nothing is
	 * opened if no dialog is created.
	 */
	private static void openGitPreferences() {
		PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(
				Display.getDefault().getActiveShell(),
				"org.eclipse.egit.ui.internal.preferences.GlobalConfigurationPreferencePage",
				null, null);
		if (pref != null) {
			pref.open();
		}
	}
}
