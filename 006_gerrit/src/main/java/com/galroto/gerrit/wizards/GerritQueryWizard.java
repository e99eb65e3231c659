/*
 * Wizard that creates or edits a Gerrit query. When given an existing query site, it edits that
 * site and takes the project, server and repository URLs from it. Otherwise it takes them from the
 * query container. Its single page supplies the title and query string on finish, and callers read
 * the results through the getters afterwards.
 */
package com.galroto.gerrit.wizards;

import com.galroto.ee.Activator;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.Messages;

import org.eclipse.jface.wizard.Wizard;

public class GerritQueryWizard extends Wizard {
    
    private GerritQuerySite querySite;

    private GerritQueryWizardMainPage mainPage;
    
    private String projectId;
    
    private String serverUrl;
    
    private String repoUrl;
    
    private String queryTitle;
    
    private String queryString;

    public GerritQueryWizard(GerritQuerySite querySite, IGerritQueryContainer queryContainer) {
        this.querySite = querySite;
        
        // With no query site, the container must be non-null, since its getters are called
        // directly.
        if (querySite == null) {
            setWindowTitle(Messages.GerritQueryWizard_0);
            this.projectId = queryContainer.getProjectId();
            this.serverUrl = queryContainer.getServerUrl();
            this.repoUrl = queryContainer.getRepoUrl();
        } else {
            setWindowTitle(Messages.GerritQueryWizard_1);      
            this.projectId = querySite.getProjectId();
            this.serverUrl = querySite.getServerUrl();
            this.repoUrl = querySite.getRepoUrl();
        }
        
    }

    public void addPages() {
        mainPage = new GerritQueryWizardMainPage("mainPage", Messages.GerritQueryWizard_3, Activator
                .getDefault().getImageDescriptor("tracker_query_wizban.gif"));
        addPage(mainPage);
    }

    /**
     * Copies the page's values into fields so callers can still read them. getQueryTitle and
     * getQueryString return null until this has run.
     */
    public boolean performFinish() {
        queryTitle = mainPage.getQueryTitle();
        queryString = mainPage.getQueryString();
        return true;
    }

    public GerritQuerySite getQuerySite() {
        return querySite;
    }

	public String getQueryTitle() {
		return queryTitle;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getRepoUrl() {
		return repoUrl;
	}
    
    

}
