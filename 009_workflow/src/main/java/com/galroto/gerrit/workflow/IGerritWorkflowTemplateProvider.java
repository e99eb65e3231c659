package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.util.List;

/**
 * Source of predefined Gerrit workflows, read from the template files passed to setTemplateFiles.
 */
public interface IGerritWorkflowTemplateProvider {

	/**
	 * Specifies a list of files from which workflow data can be obtained.
	 * 
	 * @param paths
	 *            list of resource files with workflow data
	 */
	public void setTemplateFiles(List<String> paths);

	/**
	 * Provides predefined workflow instances
	 * 
	 * @return an array of workflow instances
	 */
	public GerritWorkflow[] getTemplates();
}
