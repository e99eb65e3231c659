/*
 * Loads Gerrit workflow templates from named files in the plugin's workflowTemplates folder,
 * reading each as XML and parsing it into a GerritWorkflow. The parsed array is cached, and
 * setTemplateFiles must be called before the first getTemplates, since the loop reads that list.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GerritWorkflowTemplateProvider implements
		IGerritWorkflowTemplateProvider {
	private List<String> templateFiles;

	private GerritWorkflow[] templates;

	private static final String TEMPLATE_PATH = "platform:/plugin/com.galroto.gerrit.workflow/workflowTemplates/";

	public void setTemplateFiles(List<String> templateFiles) {
		this.templateFiles = templateFiles;

	}

	public GerritWorkflow[] getTemplates() {
		// Built once; later calls return the cached array, even if setTemplateFiles is called
		// again.
		if (templates == null) {
			List<GerritWorkflow> templateList = new ArrayList<GerritWorkflow>();
			// A file that fails to load or parse is reported and left out, while the remaining
			// files still load.
			for (String templateFile : templateFiles) {
				try {
					URL url = new URL(TEMPLATE_PATH + templateFile);
					InputStream inputStream = url.openConnection().getInputStream();
					String xml = WorkflowXmlHelper.readFile(inputStream);
					GerritWorkflow workflow = WorkflowXmlHelper.getWorkflow(xml, false);
					templateList.add(workflow);
				} catch (Exception e) {
					com.galroto.desktop.Activator
							.handleError(e);
					templates = new GerritWorkflow[0];
				} 
			}
			templates = new GerritWorkflow[templateList.size()];
			templateList.toArray(templates);
		}
		return templates;
	}

}
