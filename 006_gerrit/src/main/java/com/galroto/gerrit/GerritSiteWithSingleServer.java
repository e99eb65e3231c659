/*
 * Finds the project's first Gerrit repository and returns a copy of its site whose SSH and HTTP
 * clone URLs point at the sibling path "TF-Projects" instead. It implements IGerritSite on top of
 * GerritSite.
 */
package com.galroto.gerrit;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.webclient.SoapClient;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;

public class GerritSiteWithSingleServer extends GerritSite implements IGerritSite {
    
    public GitRepositorySite getTfProjectsRepositorySite() throws RemoteException, CoreException, MalformedURLException {
        
        // there is only one Gerrit server: derive the TF-Projects repository
        // from the first Gerrit repository's URLs
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        IGalroToSite projectSite = getParent();
        GitRepositorySite repositorySite = null;
        Set<IGalroToSite> repositorySites = connector.getProjectRepositories((ProjectSite) projectSite);
        for (IGalroToSite repoSite : repositorySites) {
            if (repoSite instanceof GerritRepositorySite) {
                // The first GerritRepositorySite met in the set's iteration order is used, and the
                // loop stops after it; if there is none, the method returns null.
                repositorySite = (GerritRepositorySite) repoSite;
                String sshCloneUrl = repositorySite.getSshCloneUrl();
                String httpsCloneUrl = repositorySite.getHttpCloneUrl();
                sshCloneUrl = sshCloneUrl.substring(0, sshCloneUrl.lastIndexOf("/")) + "/TF-Projects";
                httpsCloneUrl = httpsCloneUrl.substring(0, httpsCloneUrl.lastIndexOf("/")) + "/TF-Projects";
                IGalroToSite parent = repositorySite.getParent();
                // A new site is built rather than changing the found one. The site URL, details,
                // email and name are copied, and the old parent is reattached below.
                repositorySite = new GerritRepositorySite(repositorySite.getSiteUrl(), repositorySite.getRepositoryDO(), sshCloneUrl, httpsCloneUrl, repositorySite.getEmail(), repositorySite.getName());
                repositorySite.setParent(parent);
                break;
            }
        }
        return repositorySite;
    }

}
