/*
 * Declares one lookup for a Gerrit site's "TF-Projects" repository site;
 * GerritSiteWithSingleServer implements it by deriving clone URLs.
 */
package com.galroto.gerrit;

import com.galroto.ee.GitRepositorySite;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.CoreException;

/**
 * Interface for Gerrit site implementations.
 */

public interface IGerritSite {

    public GitRepositorySite getTfProjectsRepositorySite() throws RemoteException,
            CoreException, MalformedURLException;
    
}
