package com.galroto.gerrit.workflow;

import com.galroto.desktop.IProxy;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.rest.GerritRestClient;
import com.galroto.gerrit.workflow.rest.Proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class Activator extends AbstractUIPlugin implements
		IProxyChangeListener {
	private GerritWorkflow[] workflowTemplates;

	private File templateSchema;

	private static IGerritWorkflowTemplateProvider[] gerritWorkflowTemplateProviders;

	public final static String GERRIT_WORKFLOW_TEMPLATE_PROVIDERS = "com.galroto.gerrit.workflow.gerritWorkflowTemplateProviders";
	
	public final static String TEMPLATE = "template";
	
	public final static String NAME = "name";

	/**
	 * The path to the gerrit workflow wizban icon
	 */
	public final static String IMG_GERRIT_WORKFLOW_WIZARD_BANNER = "gerrit_workflow_wizban.png";

	/**
	 * The path to the code review +2 image
	 */
	public static final String IMG_CODE_REVIEW_PLUS_TWO = "code-review+2.ico";

	/**
	 * The path to the code review +1 image
	 */
	public static final String IMG_CODE_REVIEW_PLUS_ONE = "code-review+1.ico";

	/**
	 * The path to the code review -1 image
	 */
	public static final String IMG_CODE_REVIEW_MINUS_ONE = "code-review-1.ico";

	/**
	 * The path to the code review -2 image
	 */
	public static final String IMG_CODE_REVIEW_MINUS_TWO = "code-review-2.ico";

	/**
	 * The path to the verified plus one image
	 */
	public static final String IMG_VERIFIED_PLUS_ONE = "verify+1.ico";

	/**
	 * The path to the verified minus one image
	 */
	public static final String IMG_VERIFIED_MINUS_ONE = "verify-1.ico";

	/**
	 * The path to the no vote image
	 */
	public static final String IMG_NO_VOTE = "no_vote.gif";

	/**
	 * The path to the ignore action image
	 */
	public static final String IMG_ACTION_IGNORE = "ignore.ico";
	
	/**
	 * The path to the ignore action candidate image
	 */
	public static final String IMG_ACTION_IGNORE_CANDIDATE = "ignore_candidate.ico";

	/**
	 * The path to the allow action image
	 */
	public static final String IMG_ACTION_ALLOW = "allow.ico";

	/**
	 * The path to the block action image
	 */
	public static final String IMG_ACTION_BLOCK = "deny.ico";

	/**
	 * The path to the submit action image
	 */
	public static final String IMG_SUBMIT = "submit.ico";

	/**
	 * The path of the warning icon
	 */
	public static final String IMG_WARNING = "warning.gif";

	public static final String PLUGIN_ID = "com.galroto.gerrit.workflow";

	private static final String SCHEMA_PATH = "platform:/plugin/com.galroto.gerrit.workflow/workflowTemplates/gerritworkflow.xsd";

	private static Activator plugin;

	/**
	 * The constructor.
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Providers are resolved once at startup and kept in a static field; a CoreException from
		// creating any provider makes start fail.
		gerritWorkflowTemplateProviders = getGerritWorkflowTemplateProviders();
		// Registering here pairs with the removal in stop, so a stopped plugin never gets proxy
		// events.
		ProxyManager.getProxyManager().addProxyChangeListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before anything else, so getDefault returns null for the
		// whole of shutdown.
		plugin = null;
		ProxyManager.getProxyManager().removeProxyChangeListener(this);
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Converts the desktop's platform proxy for the given host into a REST proxy.
	 * 
	 * @param hostUrl
	 * @return the proxy, or null if none is configured
	 */
	public static Proxy getPlatformProxy(String hostUrl) {
		Proxy proxy = null;
		// Null when the desktop has no proxy for this host; callers then connect directly.
		IProxy desktopProxy = com.galroto.desktop.Activator.getPlatformProxy(hostUrl);
		if (desktopProxy != null) {
			proxy = new Proxy(desktopProxy.getHost(),
					desktopProxy.getPort(), desktopProxy.isAuthRequired(),
					desktopProxy.getUsername(), desktopProxy.getPassword());
		}
		return proxy;
	}

	
	/**
	 * Clearing the cached clients makes each one be rebuilt later, so a proxy change takes effect
	 * without a restart.
	 */
	public void proxyInfoChanged(IProxyChangeEvent event) {
		// clear the clients so that they pick up the updated proxy
		GerritRestClient.clearClients();
	}

	/**
	 * The key is looked up in this plugin's registry first. Otherwise the editor registry's
	 * descriptor for that name is used, and the created image is stored so later calls reuse it.
	 * Returns null if neither source knows the key.
	 */
	public Image getImage(String extension) {
		Image image = getImageRegistry().get(extension);
		if (image == null) {
			ImageDescriptor imageDescriptor = PlatformUI
					.getWorkbench()
					.getEditorRegistry()
					.getImageDescriptor(extension);
			if (imageDescriptor != null) {
				image = imageDescriptor.createImage();
				getImageRegistry().put(extension, image);
			}
		}
		return image;
	}

	/**
	 * No editor-registry fallback here, so only keys put in initializeImageRegistry return a
	 * descriptor.
	 */
	public ImageDescriptor getImageDescriptor(String extension) {
		return getImageRegistry().getDescriptor(extension);
	}


	/**
	 * Builds one provider for each contributed extension element, in the order the registry
	 * returns them. Each provider is given the name attribute of every template child. Built only
	 * while the cached array is null, so later contributions are not seen. With no contributions
	 * the result is an empty array, not null.
	 */
	public IGerritWorkflowTemplateProvider[] getGerritWorkflowTemplateProviders() throws CoreException {
		if (gerritWorkflowTemplateProviders == null) {
			List<IGerritWorkflowTemplateProvider> templateProviderList = new ArrayList<IGerritWorkflowTemplateProvider>();
			IExtensionRegistry extensionRegistry = Platform
					.getExtensionRegistry();
			IConfigurationElement[] configurationElements = extensionRegistry
					.getConfigurationElementsFor(GERRIT_WORKFLOW_TEMPLATE_PROVIDERS);
			for (int i = 0; i < configurationElements.length; i++) {
				IConfigurationElement configurationElement = configurationElements[i];
				IGerritWorkflowTemplateProvider templateProvider = (IGerritWorkflowTemplateProvider) configurationElement
						.createExecutableExtension("class");
				List<String> templateFiles = new ArrayList<String>();
				IConfigurationElement[] templates = configurationElement.getChildren(TEMPLATE);
				for( IConfigurationElement template : templates) {
					// An element without a name attribute adds null to the list.
					templateFiles.add(template.getAttribute(NAME));
				}
				templateProvider.setTemplateFiles(templateFiles);
				templateProviderList.add(templateProvider);
			}
			gerritWorkflowTemplateProviders = new IGerritWorkflowTemplateProvider[templateProviderList.size()];
			templateProviderList.toArray(gerritWorkflowTemplateProviders);
		}
		return gerritWorkflowTemplateProviders;
	}

	/**
	 * Copies the workflow schema into a temporary file on first use.
	 * 
	 * @return the schema file
	 */
	public File getTemplateSchema() {
		// Copied at most once per instance, and the temp file is deleted when the JVM exits. If
		// createTempFile fails, null is returned and the next call tries again. A later failure
		// leaves the file in place, so it is never copied again.
		if (templateSchema == null) {
			try {
				templateSchema = File.createTempFile("gerritworkflow", ".xsd");
				templateSchema.deleteOnExit();
				// A platform:/plugin URL is resolved inside the installed bundle, so this works
				// only while the Eclipse runtime is running.
				URL url = new URL(SCHEMA_PATH);
				InputStream inputStream = url.openConnection().getInputStream();
				String schemaString = WorkflowXmlHelper.readFile(inputStream);
				OutputStreamWriter writer = new OutputStreamWriter(
						new FileOutputStream(templateSchema), "UTF-8");
				try {
					writer.write(schemaString);
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return templateSchema;
	}

	/**
	 * All providers' templates are joined in provider order and cached. If a provider throws,
	 * nothing is cached and the next call starts over.
	 */
	public GerritWorkflow[] getWorkflowTemplates() throws Exception {
		if (workflowTemplates == null) {
			List<GerritWorkflow> gerritWorkflowList = new ArrayList<GerritWorkflow>();
			for (IGerritWorkflowTemplateProvider templateProvider : getGerritWorkflowTemplateProviders()) {
				for (GerritWorkflow workflow : templateProvider.getTemplates()) {
					gerritWorkflowList.add(workflow);
				}
			}
			workflowTemplates = new GerritWorkflow[gerritWorkflowList.size()];
			gerritWorkflowList.toArray(workflowTemplates);
		}
		return workflowTemplates;
	}
	
	/**
	 * Method declared on AbstractUIPlugin.
	 * 
	 * @param reg
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		// Every key is the image file name itself, and its descriptor is loaded from icons/ plus
		// that name.
		super.initializeImageRegistry(reg);
		reg.put(IMG_CODE_REVIEW_PLUS_TWO, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_CODE_REVIEW_PLUS_TWO));
		reg.put(IMG_CODE_REVIEW_PLUS_ONE, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_CODE_REVIEW_PLUS_ONE));
		reg.put(IMG_CODE_REVIEW_MINUS_TWO, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_CODE_REVIEW_MINUS_TWO));
		reg.put(IMG_CODE_REVIEW_MINUS_ONE, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_CODE_REVIEW_MINUS_ONE));
		reg.put(IMG_VERIFIED_PLUS_ONE, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_VERIFIED_PLUS_ONE));
		reg.put(IMG_VERIFIED_MINUS_ONE, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_VERIFIED_MINUS_ONE));
		reg.put(IMG_NO_VOTE, imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/" + IMG_NO_VOTE));
		reg.put(IMG_ACTION_IGNORE, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_ACTION_IGNORE));
		reg.put(IMG_ACTION_IGNORE_CANDIDATE, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_ACTION_IGNORE_CANDIDATE));
		reg.put(IMG_ACTION_ALLOW, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_ACTION_ALLOW));
		reg.put(IMG_ACTION_BLOCK, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_ACTION_BLOCK));
		reg.put(IMG_SUBMIT, imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/" + IMG_SUBMIT));
		reg.put(IMG_GERRIT_WORKFLOW_WIZARD_BANNER,
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/" + IMG_GERRIT_WORKFLOW_WIZARD_BANNER));
		reg.put(IMG_WARNING, 
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_WARNING));

	}

}
