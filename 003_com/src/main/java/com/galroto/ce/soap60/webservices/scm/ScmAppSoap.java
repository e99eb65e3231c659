package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidFilterFault;
import com.galroto.ce.soap60.fault.InvalidOperationFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.ObjectAlreadyExistsFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.fault.SystemFault;
import com.galroto.ce.soap60.fault.VersionMismatchFault;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.types.NamedValuesMarshaler;
import com.galroto.ce.soap60.types.SoapFilter;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.FilterUtils;
import com.galroto.ce.soap60.webservices.WebService;
import com.vasoftware.sf.common.InvalidNameException;
import com.vasoftware.sf.common.NoSuchObjectException;
import com.vasoftware.sf.common.ObjectAlreadyExistsException;
import com.vasoftware.sf.common.SfSystemException;
import com.vasoftware.sf.common.filter.DateFilter;
import com.vasoftware.sf.common.filter.FilterAndCombiner;
import com.vasoftware.sf.common.filter.FilterOrCombiner;
import com.vasoftware.sf.common.filter.StringFilter;
import com.vasoftware.sf.common.util.AdapterParamTypeUtil;
import com.vasoftware.sf.common.util.StringUtil;
import com.vasoftware.sf.server.api.ClientSideApiStubFactory;
import com.vasoftware.sf.server.api.scm.Scm;
import com.vasoftware.sf.server.api.sfmain.SfMain;
import com.vasoftware.sf.server.services.ServiceUtil;
import com.vasoftware.sf.server.services.access.AccessControlService;
import com.vasoftware.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.vasoftware.sf.server.services.core.VersionMismatchException;
import com.vasoftware.sf.server.services.integration.AdapterDO;
import com.vasoftware.sf.server.services.integration.AdapterList;
import com.vasoftware.sf.server.services.integration.AdapterRow;
import com.vasoftware.sf.server.services.integration.ExternalSystemDO;
import com.vasoftware.sf.server.services.integration.ExternalSystemInvalidException;
import com.vasoftware.sf.server.services.integration.ScmSystemDO;
import com.vasoftware.sf.server.services.scm.CommitDO;
import com.vasoftware.sf.server.services.scm.CommitList;
import com.vasoftware.sf.server.services.scm.CommitListFilter;
import com.vasoftware.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.vasoftware.sf.server.services.scm.IllegalRepositoryMoveException;
import com.vasoftware.sf.server.services.scm.NoSuchRepositoryException;
import com.vasoftware.sf.server.services.scm.ReplicableScmExternalSystemList;
import com.vasoftware.sf.server.services.scm.RepositoryDO;
import com.vasoftware.sf.server.services.scm.RepositoryList;
import com.vasoftware.sf.server.services.scm.RepositoryReplicaServerList;
import com.vasoftware.sf.server.services.scm.RepositoryRow;
import com.vasoftware.sf.server.services.scm.RepositoryWithReplicasDO;
import com.vasoftware.sf.server.services.scm.ScmLimitationException;
import com.vasoftware.sf.server.services.scm.ScmService;
import com.vasoftware.sf.server.services.search.SearchQuerySyntaxException;
import com.vasoftware.sf.server.services.user.InvalidUsernameException;
import com.vasoftware.sf.server.types.CommitType;
import com.vasoftware.sf.server.types.ExternalSystemKey;
import com.vasoftware.sf.server.types.FolderPath;
import com.vasoftware.sf.server.types.IntegrationType;
import com.vasoftware.sf.server.types.ItemPath;
import com.vasoftware.sf.server.types.NamedValue;
import com.vasoftware.sf.server.types.NamedValues;
import com.vasoftware.sf.server.types.ProjectKey;
import com.vasoftware.sf.server.types.ProjectPath;
import com.vasoftware.sf.server.types.RepositoryKey;
import com.vasoftware.sf.server.types.RepositoryType;
import com.vasoftware.sf.server.types.ScmAppFolderType;
import com.vasoftware.sf.server.types.ScmApplication;
import com.vasoftware.sf.server.types.UserSessionKey;
import com.vasoftware.sf.server.types.UserType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * SOAP facade over the Scm and SfMain APIs for repositories, commits, SCM external systems and
 * authorized keys. In every method, checkAndSaveSessionId runs before getSessionKey or any
 * permission check. Server exceptions are turned into SOAP faults: RBAC denials become
 * PermissionDeniedFault, missing objects become NoSuchObjectFault, and most other checked errors
 * become SystemFault.
 */
public class ScmAppSoap extends WebService implements IScmAppSoap {

    /**
     * Get a list of all repositories in a project.
     *
     * @param sessionId the session ID
     * @param projectId the project this operation is performed on
     * @return the repos in the project
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws NoSuchObjectFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     */
    public RepositorySoapList getRepositoryList(String sessionId, String projectId)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault,
                   SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ProjectPath projectPath = getProjectPath(projectId);
            RepositoryList repositoryList = getScm().listRepositories(getSessionKey(), projectPath);
            return (RepositorySoapList) RepositorySoapListMarshaler.getInstance().rmiToSoap(
                repositoryList);
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of repositories for an external system.
     *
     * @param sessionId the session ID
     * @param externalSystemId ID of the external system
     * @param userName will retrieve only the repositories the user has permission to view
     * @return the repositories for the external system
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws NoSuchObjectFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws IllegalArgumentFault
     */
    public RepositorySoapList getRepositoryListForExternalSystem(String sessionId,
                                                                 String externalSystemId,
                                                                 String userName)
            throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault, SystemFault,
                   IllegalArgumentFault {
        // Both strings are validated before the session is checked, so a malformed request fails
        // even when the session is invalid.
        validateString("userName", userName);
        validateString("externalSystemId", externalSystemId);
        try {
            checkAndSaveSessionId(sessionId);
            // Only a site administrator may filter another user's view. The site-wide SCM
            // permissions accepted by the adapter methods below are not enough here.
            if (!isSuperUser()) {
                throw new PermissionDeniedFault(
                    "You must be a site administrator to retrieve this list.");
            }
            UserSessionKey userSessionKey = getSessionKey();
            ExternalSystemKey systemKey = new ExternalSystemKey(externalSystemId);
            // Next line will throw NoSuchObjectException if system key does not exist
            ServiceUtil.getIntegrationService().getExternalSystemData(systemKey);
            RepositoryList repositoryList = getScm().listRepositories(userSessionKey, systemKey);
            // Keep only the repositories the user may view
            RepositoryList repositoriesWithViewAccess = new RepositoryList();
            ScmService scmService = ServiceUtil.getScmService();
            AccessControlService accessControlService = ServiceUtil.getAccessControlService();

            // Each repository path is mapped back to its project folder, because the view
            // permission is granted per project folder rather than per external system.
            for (Iterator iter = repositoryList.iterator(); iter.hasNext();) {
                RepositoryRow repository = (RepositoryRow) iter.next();
                String repositoryPath = repository.getRepositoryPath();
                FolderPath folderPath = scmService.getFolderPathFromRepositoryDirectory(systemKey,
                    repositoryPath);
                try {
                    // The permission is checked for userName, the account named in the request,
                    // not for the calling session. A denied repository is skipped without any
                    // error, so the result can be an empty list even when the system has
                    // repositories.
                    accessControlService.checkPermission(userName, folderPath.getProjectPath(),
                        RepositoryType.CATEGORY_VIEW.VIEW, folderPath);
                } catch (RBACPermissionDeniedException e) {
                    continue;
                }
                repositoriesWithViewAccess.add(repository);
            }
            return (RepositorySoapList) RepositorySoapListMarshaler.getInstance().rmiToSoap(
                repositoriesWithViewAccess);
        } catch (NoSuchRepositoryException e) {
            throw new NoSuchObjectFault(e);
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (InvalidUsernameException e) {
            // An unknown userName is reported as a missing object, the same as an unknown external
            // system.
            throw new NoSuchObjectFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Get a list of commits for the given repository.
     *
     * @param repositoryId the repository to get the data for
     * @return the list of commits
     * @param filters a list of filters. Current supported filters:<ul>
     * <li>createdAfter=&lt;date&gt;
     * <li>createdBefore=&lt;date&gt;
     * <li>createdBy=&lt;user id&gt;
     * </ul>
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws NoSuchObjectFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws InvalidFilterFault
     */
    public CommitSoapList getCommitList(String sessionId, String repositoryId,
                                        SoapFilter[] filters)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault,
                   InvalidFilterFault {
        try {
            checkAndSaveSessionId(sessionId);
            // An ID that does not refer to a repository is rejected while the folder path is
            // resolved.
            FolderPath folderPath = getFolderPath(repositoryId, RepositoryType.getType());
            // The view permission is checked on the repository folder before any commit is read.
            checkPermission(folderPath, RepositoryType.CATEGORY_VIEW.VIEW);

            // This stays null when filters is null or empty, and null is what listCommits then
            // receives.
            FilterAndCombiner filterCombinerAnd = null;
            if (filters != null && filters.length > 0) {
                // Filter format: <filter name>:<filter value> where value should be one of the
                // supported values for that filter. If a filter name is used multiple times, then
                // the filters are joined with the OR operation. Filters with different names are
                // joined with the AND operation.
                HashMap combinedFilters = new HashMap();
                // Filters are grouped by name. Values under one name are ORed and the groups are
                // ANDed. Example: createdBy=a, createdBy=b, createdAfter=d gives (by a OR by b)
                // AND (after d). Repeated identical values collapse in the HashSet.
                for (int i = 0; i < filters.length; i++) {
                    SoapFilter soapFilter = filters[i];
                    String name = soapFilter.getName();
                    // A null name fails the whole request before any filter is built. A null value
                    // is accepted and becomes the empty string.
                    if (name == null) {
                        throw new InvalidFilterFault("Invalid filter specification: null");
                    }
                    String value = soapFilter.getValue();
                    if (value == null) {
                        value = "";
                    }
                    if (!combinedFilters.containsKey(name)) {
                        Set newSet = new HashSet();
                        newSet.add(value);
                        combinedFilters.put(name, newSet);
                    } else {
                        Set set = (Set) combinedFilters.get(name);
                        set.add(value);
                        combinedFilters.put(name, set);
                    }
                }
                // HashMap iteration order is unspecified, so the order of the AND terms can vary
                // between calls. AND and OR are order-independent, so the selected commits do not.
                filterCombinerAnd = new FilterAndCombiner();
                for (Iterator it = combinedFilters.keySet().iterator(); it.hasNext();) {
                    String name = (String) it.next();
                    FilterOrCombiner filterCombinerOr = new FilterOrCombiner();
                    for (Iterator iter = ((Set) combinedFilters.get(name)).iterator();
                         iter.hasNext();) {
                        String value = (String) iter.next();
                        // Date values go through FilterUtils.processDateString. createdBy is
                        // matched by exact string equality.
                        if ("createdAfter".equals(name)) {
                            filterCombinerOr.add(DateFilter
                                .newAfterFilter(CommitListFilter.DATE_CREATED,
                                    FilterUtils.processDateString(value)));
                        } else if ("createdBefore".equals(name)) {
                            filterCombinerOr.add(DateFilter
                                .newBeforeFilter(CommitListFilter.DATE_CREATED,
                                    FilterUtils.processDateString(value)));
                        } else if ("createdBy".equals(name)) {
                            filterCombinerOr.add(StringFilter
                                .newEqualsFilter(CommitListFilter.CREATED_BY, value));
                        } else {
                            // Unknown names are rejected only here, after grouping. With several
                            // unknown names, which one the message reports depends on map
                            // iteration order.
                            throw new InvalidFilterFault("Invalid filter: " + name);
                        }
                    }
                    filterCombinerAnd.add(filterCombinerOr);
                }
            }
            CommitList commitList = getScm().listCommits(getSessionKey(), folderPath,
                filterCombinerAnd);
            return (CommitSoapList) CommitSoapListMarshaler.getInstance().rmiToSoap(commitList);
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (SearchQuerySyntaxException e) {
            // A query the search layer cannot parse is reported as a SystemFault, not as an
            // InvalidFilterFault.
            throw new SystemFault(e);
        }
    }

    /**
     * Retrieve commit data for a given commit identifier.
     *
     * @param sessionId the session ID
     * @param commitId the unique commit identifier
     * @return the commit data
     * @soap:binding style="rpc"
     */
    public CommitSoapDO getCommitData(String sessionId, String commitId)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath itemPath = getItemPath(commitId, CommitType.getType());
            // The view permission on the commit item is checked before its data is fetched.
            checkPermission(itemPath, CommitType.CATEGORY_VIEW.VIEW);
            CommitDO commitData = getScm().getCommitData(getSessionKey(), itemPath);
            return (CommitSoapDO) CommitSoapDOMarshaler.getInstance().rmiToSoap(commitData);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Retrieve commit data for a given commit identifier.
     *
     * @param sessionId the session ID
     * @param commitId the unique commit identifier
     * @return the commit data
     * @soap:binding style="rpc"
     */
    public Commit2SoapDO getCommitData2(String sessionId, String commitId)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            // Same lookup and VIEW check as getCommitData. Only the marshaler differs, returning
            // the Commit2SoapDO shape.
            ItemPath itemPath = getItemPath(commitId, CommitType.getType());
            checkPermission(itemPath, CommitType.CATEGORY_VIEW.VIEW);
            CommitDO commitData = getScm().getCommitData(getSessionKey(), itemPath);
            return (Commit2SoapDO) Commit2SoapDOMarshaler.getInstance().rmiToSoap(commitData);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a repository data object
     *
     * @param sessionId the session ID
     * @param externalSystemId ID of the external system the repository belongs to
     * @param repositoryDirectory the repository directory in the external system
     * @return repository
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     */
    public RepositorySoapDO getRepositoryData(String sessionId, String externalSystemId,
                                              String repositoryDirectory)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            // The repository has to be fetched before the permission check, because its project
            // path is only known from the returned data. If the check fails, nothing is returned.
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(),
                new ExternalSystemKey(externalSystemId), repositoryDirectory);
            checkPermission(repositoryData.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repositoryData.getPath().getProjectPath());
            return (RepositorySoapDO) RepositorySoapDOMarshaler.getInstance().rmiToSoap(
                repositoryData);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchRepositoryException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Get a repository data object
     *
     * @param sessionId the session ID
     * @param externalSystemId ID of the external system the repository belongs to
     * @param repositoryDirectory the repository directory in the external system
     * @return repository
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     */
    public Repository2SoapDO getRepository2Data(String sessionId, String externalSystemId,
                                                String repositoryDirectory)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(),
                new ExternalSystemKey(externalSystemId), repositoryDirectory);
            checkPermission(repositoryData.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repositoryData.getPath().getProjectPath());
            return (Repository2SoapDO) Repository2SoapDOMarshaler.getInstance().rmiToSoap(
                repositoryData);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchRepositoryException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Get repository data from repository id
     *
     * @param sessionId the session ID
     * @param repositoryId ID of the repository to be retrieved
     * @return repository
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     */
    public RepositorySoapDO getRepositoryDataById(String sessionId, String repositoryId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(),
                new RepositoryKey(repositoryId));
            checkPermission(repositoryData.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repositoryData.getPath().getProjectPath());
            return (RepositorySoapDO) RepositorySoapDOMarshaler.getInstance().rmiToSoap(
                repositoryData);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Get repository data from repository id
     *
     * @param sessionId the session ID
     * @param repositoryId ID of the repository to be retrieved
     * @return repository
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     */
    public Repository2SoapDO getRepository2DataById(String sessionId, String repositoryId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(),
                new RepositoryKey(repositoryId));
            checkPermission(repositoryData.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repositoryData.getPath().getProjectPath());
            return (Repository2SoapDO) Repository2SoapDOMarshaler.getInstance().rmiToSoap(
                repositoryData);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Set data for the repository identified by the ID field on the repository parameter. The
     * repository must already exist.
     *
     * @param sessionId the session ID
     * @param repository the repository data
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     * @throws VersionMismatchFault
     */
    public void setRepositoryData(String sessionId, Repository2SoapDO repository)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault,
                   VersionMismatchFault {
        try {
            checkAndSaveSessionId(sessionId);
            // Check permissions
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(),
                new RepositoryKey(repository.getId()));
            // Editing needs EDIT on the repository as it is currently stored. The project is taken
            // from the server copy, not from the submitted object, so the submitted data cannot
            // choose the project the check runs against.
            checkPermission(repositoryData.key(), RepositoryType.CATEGORY_EDIT.EDIT,
                repositoryData.getPath().getProjectPath());
            // Set the repository data after the permission check
            getScm().setRepositoryData(getSessionKey(),
                (RepositoryDO) Repository2SoapDOMarshaler.getInstance().soapToRmi(repository));
        } catch (VersionMismatchException e) {
            // A version mismatch keeps its own fault type, so clients can tell a concurrent change
            // apart from other failures.
            throw new VersionMismatchFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a string from SCM that can be used to do a checkout (e.g for subversion will return
     * "svn checkout [url]"
     *
     * @param sessionId the session ID
     * @param repositoryId the repository ID
     * @param userName optional user to limit data for. Use null for unlimited data.
     * @return SCM specific string to perform checkout
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     * @soap:binding style="rpc"
     */
    public String getSCMCheckoutCommand(String sessionId, String repositoryId, String userName)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(),
                new RepositoryKey(repositoryId));
            checkPermission(repositoryData.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repositoryData.getPath().getProjectPath());
            // The external system is looked up from the repository's system ID. Anything that is
            // not an ScmSystemDO cannot produce a checkout string.
            ExternalSystemDO system = getSfMain().getExternalSystemData(getSessionKey(),
                repositoryData.getSystemId());
            if (!(system instanceof ScmSystemDO)) {
                // This is thrown inside the try so it reaches the client as a SystemFault.
                throw new SfSystemException("External system is not an SCM system!");
            }
            ScmSystemDO scmSystem = (ScmSystemDO) system;
            // A null userName is passed through unchanged, meaning the result is not limited to
            // one user.
            return scmSystem.getCheckoutString(userName, repositoryData.getRepositoryPath());
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Create repository
     *
     * @param sessionId The session ID
     * @param projectId The project ID
     * @param externalSystemId The ID of the ExternalSystem which this Repository belongs
     * @param repositoryDirectory The directory in the SCM system of this repository
     * @param title The title
     * @param description The description
     * @param idRequiredOnCommit true if an artifact ID is required on all commits to this
     * repository, false if it is not
     * @param hideMonitoringDetails true if the monitoring details should be hidden from the user
     * on the UI
     * @param comment Optional comment
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     * @soap:binding style="rpc"
     */
    public RepositorySoapDO createRepository(String sessionId, String projectId,
                                             String externalSystemId, String repositoryDirectory,
                                             String title, String description,
                                             boolean idRequiredOnCommit,
                                             boolean hideMonitoringDetails, String comment)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ProjectPath projectPath = getProjectPath(projectId);
            // Check permissions
            checkPermission(ScmApplication.getApplicationFolder(projectPath),
                ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
            // Create the repository after the permission check
            RepositoryDO repositoryData = getScm().createRepository(getSessionKey(), projectPath,
                repositoryDirectory, title, description, idRequiredOnCommit,
                new ExternalSystemKey(externalSystemId), comment, hideMonitoringDetails, false);
            // Every creation failure except a missing project or external system collapses into
            // SystemFault, including invalid names and duplicates.
            return (RepositorySoapDO) RepositorySoapDOMarshaler.getInstance().rmiToSoap(
                repositoryData);
        } catch (InvalidNameException e) {
            throw new SystemFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateRepositoryException e) {
            throw new SystemFault(e);
        }
    }


    /**
     * Same as createRepository, with extra adapter parameters. One marshaler instance converts the
     * incoming params and the returned repository.
     */
    public Repository2SoapDO createRepository2(String sessionId, String projectId,
                                               String externalSystemId,
                                               String repositoryDirectory, String title,
                                               String description, boolean idRequiredOnCommit,
                                               boolean hideMonitoringDetails, String comment,
                                               RepositoryParameter2SoapDO[] params)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ProjectPath projectPath = getProjectPath(projectId);
            // Check permissions
            checkPermission(ScmApplication.getApplicationFolder(projectPath),
                ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
            // Create the repository after the permission check
            Repository2SoapDOMarshaler marshaler = Repository2SoapDOMarshaler.getInstance();
            RepositoryDO repositoryData = getScm().createRepository(getSessionKey(), projectPath,
                repositoryDirectory, title, description, idRequiredOnCommit,
                new ExternalSystemKey(externalSystemId), comment, hideMonitoringDetails, false,
                marshaler.soapToRmiParams(params));
            return (Repository2SoapDO) marshaler.rmiToSoap(repositoryData);
        } catch (InvalidNameException e) {
            throw new SystemFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateRepositoryException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Moves a repository to another project
     *
     * @param sessionId the session ID
     * @param repositoryId repository to be moved.
     * @param projectId id of new project.
     * @throws InvalidSessionFault
     * @throws NoSuchObjectFault
     * @throws ObjectAlreadyExistsFault If object already exists in the destination location
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @soap:binding style="rpc"
     */

    public RepositorySoapDO moveRepository(String sessionId, String repositoryId, String projectId)
            throws InvalidSessionFault, NoSuchObjectFault, ObjectAlreadyExistsFault,
                   PermissionDeniedFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            UserSessionKey sessionKey = getSessionKey();
            RepositoryKey repositoryKey = new RepositoryKey(repositoryId);
            // The key is built from the raw projectId, while getProjectPath on the next line
            // resolves the same ID into a path for the permission check.
            ProjectKey destinationProjectKey = new ProjectKey(projectId);
            ProjectPath destinationProjectPath = getProjectPath(projectId);
            Scm scm = getScm();
            RepositoryDO repositoryData = scm.getRepositoryData(sessionKey, repositoryKey);
            // Check permissions
            checkPermission(repositoryData.getPath(), RepositoryType.CATEGORY_DELETE.DELETE);
            // A move needs DELETE on the source repository and CREATE_REPOSITORY in the
            // destination project's SCM folder. Both are checked before anything changes.
            checkPermission(ScmApplication.getApplicationFolder(destinationProjectPath),
                ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
            // Move the repository after the permission check succeeds
            scm.moveRepository(sessionKey, repositoryKey, destinationProjectKey);
            // The repository is read again after the move so the returned object carries its new
            // project path.
            repositoryData = scm.getRepositoryData(sessionKey, repositoryKey);
            return (RepositorySoapDO) RepositorySoapDOMarshaler.getInstance().rmiToSoap(
                repositoryData);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (ObjectAlreadyExistsException e) {
            // Unlike createRepository, a name clash here is reported as ObjectAlreadyExistsFault
            // rather than SystemFault.
            throw new ObjectAlreadyExistsFault(e);
        } catch (IllegalRepositoryMoveException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }


    /**
     * Gets the names of the SCM adapters that are installed in the SourceForge.net system. This
     * information can be used to call the addExternalSystem method and to specify which SCM
     * Adapter connects to the new SCM System.
     *
     * @param sessionId the session ID
     * @return Adapter names
     * @throws InvalidSessionFault
     * @throws SystemFault
     * @soap:binding style="rpc"
     */
    public String[] getScmAdapterNames(String sessionId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault {
        checkAndSaveSessionId(sessionId);
        // Listing adapters needs either site administrator rights or the site-wide EDIT_SCM
        // permission.
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
            throw new PermissionDeniedFault(
                "You must be a site administrator to list the SCM adapter names.");
        }
        UserSessionKey sessionKey = getSessionKey();
        // This method gets its SfMain through the client-side stub factory, while the other
        // methods use getSfMain.
        SfMain sfMain = (SfMain) ClientSideApiStubFactory.getClientSideApiStub(SfMain.class);
        String adapterCategory = "SCM";
        AdapterList adapterList = sfMain.listAdapters(sessionKey, adapterCategory);
        // A null or empty adapter list becomes an empty array, so callers never receive null.
        if (adapterList == null || adapterList.size() == 0) {
            return new String[0];
        }
        // The array is sized from the list and filled in iteration order, one name per adapter.
        String[] adapterNames = new String[adapterList.size()];
        int i = 0;
        for (Iterator iterator = adapterList.iterator(); iterator.hasNext();) {
            AdapterRow adapter = (AdapterRow) iterator.next();
            adapterNames[i] = adapter.getAdapterName();
            i++;
        }
        return adapterNames;
    }


    /**
     * Gets the names and types of the Adapter Parameters that are expected by the SCM Adapter
     * named by the adapterName parameter and INSTALLED in the SourceForge.net system.
     *
     * This information can be used to access the addExternalSystem method.
     *
     * @param sessionId the session ID
     * @param adapterName Specific SCM adapter name, selected from the list returned from call to
     * getScmAdapterNames
     * @return SoapNamedValues that contains the key/value pairs of adapter parameter
     * name/description for the specified adapter name
     * @throws InvalidSessionFault
     * @throws NoSuchObjectFault
     * @throws SystemFault
     * @soap:binding style="rpc"
     */
    public SoapNamedValues getScmAdapterParameterNamesWithType(String sessionId, String adapterName)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault {
        checkAndSaveSessionId(sessionId);
        // Reading parameter types needs the same permission as listing adapters.
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
            throw new PermissionDeniedFault(
                "You must be a site administrator to get the adapter parameter names with types.");
        }
        UserSessionKey sessionKey = getSessionKey();
        SfMain sfMain = (SfMain) ClientSideApiStubFactory.getClientSideApiStub(SfMain.class);
        AdapterDO adapterData = null;
        try {
            adapterData = sfMain.getAdapterData(sessionKey, adapterName);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
        SoapNamedValues adapterParamTypesSoap = new SoapNamedValues();
        // The names and values arrays are parallel. Index i pairs a parameter name with its
        // declared type.
        NamedValue[] adapterParamTypes = adapterData.getAdapterParamTypes();
        int numOfAdapterParamTypes = adapterParamTypes.length;
        String[] adapterParamTypesNames = new String[numOfAdapterParamTypes];
        String[] adapterParamTypesValues = new String[numOfAdapterParamTypes];
        for (int i = 0; i < numOfAdapterParamTypes; i++) {
            NamedValue adapterParamType = adapterParamTypes[i];
            adapterParamTypesNames[i] = adapterParamType.getName();
            adapterParamTypesValues[i] = adapterParamType.getValue();
        }
        adapterParamTypesSoap.setNames(adapterParamTypesNames);
        adapterParamTypesSoap.setValues(adapterParamTypesValues);
        return adapterParamTypesSoap;
    }

    /**
     * Add a new ExternalSystem to SourceForge.net
     *
     * @param sessionId the session ID
     * @param adapterType Specific SCM adapter type (from the list returned from
     * getScmAdapterNames())
     * @param title Title of the new ExternalSystem
     * @param description Description of the new ExternalSystem
     * @param adapterTypeParameters SoapNamedValues contains all the parameter names and values for
     * the new ExternalSystem
     * @return External system id of the new external system.
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     * @soap:binding style="rpc"
     */
    public String addExternalSystem(String sessionId, String adapterType, String title,
                                    String description, SoapNamedValues adapterTypeParameters)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            // #1 basic validations on the input
            if (StringUtil.isEmpty(adapterType)) {
                // All input checks run before the session check. Missing fields are reported as
                // SystemFault, not IllegalArgumentFault.
                throw new SystemFault("The adapter type must be provided.");
            }
            if (StringUtil.isEmpty(title)) {
                throw new SystemFault("The title must be provided.");
            }
            if (StringUtil.isEmpty(description)) {
                throw new SystemFault("The description must be provided.");
            }
            // Empty names or values are rejected first, then a length mismatch. Example: two names
            // with one value fails at the next check.
            if ((adapterTypeParameters == null)
                    || (adapterTypeParameters.getNames().length == 0)
                    || (adapterTypeParameters.getValues().length == 0)) {
                throw new SystemFault(
                    "There must be at least one adapter parameter with name and related value.");
            }
            if (adapterTypeParameters.getNames().length != adapterTypeParameters.getValues().length) {
                throw new SystemFault("The parameters names and values do not match.");
            }

            // #2 SecCheck
            checkAndSaveSessionId(sessionId);
            if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
                throw new PermissionDeniedFault(
                    "You must be a site administrator to add an external system.");
            }

            // #3 Construct the parameters for Adapter from the input
            SfMain sfMain = getSfMain();
            UserSessionKey userSessionKey = getSessionKey();
            // Even an authorized caller is refused when the site configuration disables creating
            // integration servers.
            if (sfMain.getConfiguration(userSessionKey).getIsIntegrationServersCreationDisabled()) {
                throw new SystemFault("This site does not allow external integrations.");
            }
            AdapterDO selectedAdapterData = sfMain.getAdapterData(userSessionKey, adapterType);
            // An adapter that getAdapterData cannot find is reported as NoSuchObjectFault, whether
            // it is signalled by a null return or by an exception.
            if (selectedAdapterData == null) {
                throw new NoSuchObjectFault("The adapter type '" + adapterType + "' is invalid.");
            }

            // #3.1 Convert the SoapNamedValues into the rmi format so we can check it against the
            // definition in selectedAdapterData.
            NamedValue[] adapterParamTypes = selectedAdapterData.getAdapterParamTypes();
            NamedValues externalParams = (NamedValues) NamedValuesMarshaler.getInstance()
                .soapToRmi(adapterTypeParameters);
            Set externalParamNames = externalParams.keySet();
            // The array is sized from the converted map and gets one entry per key, so no slot is
            // left null.
            NamedValue[] newParams = new NamedValue[externalParams.size()];
            int i = 0;
            String externalParamNameKey;
            String externalParamValue;
            for (Iterator it = externalParamNames.iterator(); it.hasNext();) {
                externalParamNameKey = (String) it.next();
                externalParamValue = (String) externalParams.get(externalParamNameKey);
                // Every submitted parameter must be declared by the adapter and must pass its
                // declared type check. One invalid entry rejects the whole request.
                if (!(isAdapterTypeValid(adapterParamTypes, externalParamNameKey,
                        externalParamValue))) {
                    // This is thrown inside the try so the catch below turns it into
                    // NoSuchObjectFault.
                    throw new NoSuchObjectException("The parameter type/value '"
                            + externalParamNameKey + "=" + externalParamValue
                            + "' is invalid for the adapter type '" + adapterType + "'");
                }
                // The name and value are copied in map key order.
                newParams[i] = new NamedValue(externalParamNameKey, externalParamValue);
                i++;
            }

            // #4 Call the actual add method
            ExternalSystemDO systemData = sfMain.addExternalSystem(userSessionKey, title,
                description, adapterType, "SCM", newParams);
            // The client receives the GUID of the new external system.
            return systemData.getId().getGuid();
        } catch (ExternalSystemInvalidException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Get details of an existing Adapter ExternalSystem
     *
     * @param sessionId the session ID
     * @param systemId Guid of the external system
     * @return ExternalSystemSoapDO for the specified external system Guid
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     * @soap:binding style="rpc"
     */
    public ExternalSystemSoapDO getExternalSystem(String sessionId, String systemId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {

        ExternalSystemDO systemData = null;

        // #1 Basic verifications on External system guid and secCheck
        checkAndSaveSessionId(sessionId);
        // Viewing an external system needs only the site-wide VIEW_SCM permission, a lower bar
        // than the EDIT_SCM that changes require.
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_VIEW.VIEW_SCM)) {
            throw new PermissionDeniedFault(
                "You do not have permission to view the external system details.");
        }

        // #2 get the Adapter information
        SfMain sfMain = getSfMain();
        UserSessionKey userSessionKey = getSessionKey();
        try {
            systemData = sfMain
                .getExternalSystemData(userSessionKey, new ExternalSystemKey(systemId));
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
        return (ExternalSystemSoapDO) ExternalSystemSoapDOMarshaler.getInstance()
            .rmiToSoap(systemData);
    }


    /**
     * Update Adapter ExternalSystem details
     *
     * @param sessionId the session ID
     * @param systemData ExternalSystemSoapDO object that needs to be updated
     * @throws InvalidSessionFault
     * @throws PermissionDeniedFault
     * @throws SystemFault
     * @throws NoSuchObjectFault
     * @soap:binding style="rpc"
     */
    public void setExternalSystemData(String sessionId, ExternalSystemSoapDO systemData)
            throws NoSuchObjectFault, SystemFault, InvalidSessionFault, PermissionDeniedFault,
                   InvalidOperationFault {
        try {
            // #1 basic validations on the input systemData
            if (StringUtil.isEmpty(systemData.getId())) {
                // As in addExternalSystem, the input is checked before the session. A null
                // systemData throws NullPointerException here, before any fault is raised.
                throw new SystemFault("The external system id must be provided");
            }
            if (StringUtil.isEmpty(systemData.getAdapterCategory())) {
                throw new SystemFault("The external system adaptercategory must be provided");
            }
            if (StringUtil.isEmpty(systemData.getSystemTitle())) {
                throw new SystemFault("The title must be provided.");
            }
            if (StringUtil.isEmpty(systemData.getSystemDescription())) {
                throw new SystemFault("The description must be provided.");
            }
            if ((systemData.getAdapterParamTypes() == null)
                    || (systemData.getAdapterParamTypes().getNames().length == 0)
                    || (systemData.getAdapterParamTypes().getValues().length == 0)) {
                throw new SystemFault(
                    "There must be at least one adapter parameter with name and related value.");
            }
            // The name and value arrays must pair up one to one.
            if (systemData.getAdapterParamTypes().getNames().length != systemData
                .getAdapterParamTypes().getValues().length) {
                throw new SystemFault("The parameters names and values do not match.");
            }

            // #2 SecCheck
            checkAndSaveSessionId(sessionId);
            // The accepted permission matches addExternalSystem: site administrator or site-wide
            // EDIT_SCM.
            if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
                throw new PermissionDeniedFault(
                    "You must be a site administrator (or) you must have "
                            + "Manage SCM Integrations permissions to update an external system.");
            }

            // #3 Construct the parameters for Adapter from the input
            SfMain sfMain = getSfMain();
            UserSessionKey userSessionKey = getSessionKey();
            // #3.1 First get the current server data
            ExternalSystemDO currentSystemData = sfMain.getExternalSystemData(userSessionKey,
                new ExternalSystemKey(systemData.getId()));
            // #3.2 Never ever update the adapterCategory/adapterName
            if (!(currentSystemData.getAdapterName().equals(systemData.getAdapterName()))
                    || !(currentSystemData.getAdapterCategory().equals(systemData
                        .getAdapterCategory()))) {
                // Adapter name and category must equal the stored ones. A null adapter name in the
                // request fails equals and lands here too.
                throw new InvalidOperationFault(
                    "editing adapter name/category of external system is not possible");
            }
            // The adapter is looked up by the stored name, which the check above has just
            // confirmed is unchanged.
            String adapterType = systemData.getAdapterName();
            AdapterDO selectedAdapterData = sfMain.getAdapterData(userSessionKey, adapterType);
            if (selectedAdapterData == null) {
                throw new NoSuchObjectFault("The adapter type '" + adapterType + "' is invalid.");
            }
            // #3.3 Convert the SoapNamedValues into the rmi format so we can check it against the
            // definition in selectedAdapterData.
            NamedValue[] adapterParamTypes = selectedAdapterData.getAdapterParamTypes();
            // The full received object is converted once. Its parameters are validated below, and
            // the object itself is what gets saved.
            ExternalSystemDO receivedData = (ExternalSystemDO) ExternalSystemSoapDOMarshaler
                .getInstance().soapToRmi(systemData);

            NamedValues externalParams = receivedData.getAdapterParams();
            Set externalParamNames = externalParams.keySet();
            NamedValue[] newParams = new NamedValue[externalParams.size()];
            int i = 0;
            String externalParamNameKey;
            String externalParamValue;
            // Each received parameter is checked against the adapter's declared types, in the same
            // way as in addExternalSystem.
            for (Iterator it = externalParamNames.iterator(); it.hasNext();) {
                externalParamNameKey = (String) it.next();
                externalParamValue = (String) externalParams.get(externalParamNameKey);
                if (!(isAdapterTypeValid(adapterParamTypes, externalParamNameKey,
                        externalParamValue))) {
                    throw new NoSuchObjectException("The parameter type/value '"
                            + externalParamNameKey + "=" + externalParamValue
                            + "' is invalid for the adapter type '" + adapterType + "'");
                }
                newParams[i] = new NamedValue(externalParamNameKey, externalParamValue);
                i++;
            }

            // #4 Call the actual set method
            sfMain.setExternalSystemData(userSessionKey, receivedData);
        } catch (ExternalSystemInvalidException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Returns true only when the parameter is declared by the adapter and
     * AdapterParamTypeUtil.validate returns 1 for its declared type.
     */
    private boolean isAdapterTypeValid(NamedValue[] adapterTypeParams, String givenParamName,
                                       String givenParamValue) {
        for (int i = 0; i < adapterTypeParams.length; i++) {
            // The first declared entry with a matching name decides the result. Later duplicates
            // of that name are never consulted.
            if (adapterTypeParams[i].getName().equals(givenParamName)) {
                String parameterType = adapterTypeParams[i].getValue();
                return (AdapterParamTypeUtil.validate(parameterType, givenParamValue) == 1);
            }
        }
        // isCSVN is accepted as a boolean even when the adapter does not declare it
        if (givenParamName.equals("isCSVN")) {
            return (AdapterParamTypeUtil.validate("boolean", givenParamValue) == 1);
        }
        // An undeclared name other than isCSVN is always rejected. With an empty declaration list,
        // only isCSVN can pass.
        return false;
    }

    public String getCommitId(String sessionId, String revision, String externalSystemId,
                              String repoPath)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            // No permission is checked in this method. The only PermissionDeniedFault comes from
            // an RBAC denial raised by the Scm call.
            return getScm()
                .getCommitID(getSessionKey(), revision, externalSystemId, repoPath);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
    }

    /**
     * Get a list of SCM systems capable of acting as a repository replica server.
     *
     * @return the list of SCM systems capable of acting as a repository replica server
     * @soap:binding style="rpc"
     * @throws InvalidSessionFault
     * @throws SystemFault
     */
    public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList(String sessionId)
            throws SystemFault, InvalidSessionFault {
        try {
            checkAndSaveSessionId(sessionId);
            UserSessionKey sessionKey = getSessionKey();
            ReplicableScmExternalSystemList replicableSys = getScm()
                .getReplicableScmExternalSystemsList(sessionKey);
            SoapMarshaler marshaller = ReplicableScmExternalSystemSoapListMarshaler.getInstance();
            return (ReplicableScmExternalSystemSoapList) marshaller.rmiToSoap(replicableSys);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get all of the replicas of a repo
     *
     * @param sessionId The session ID
     * @param masterRepositoryId the ID of the master repo
     * @return the list of replicated repos
     */
    public ReplicatedRepositorySoapList getReplicatedRepositoryList(String sessionId,
                                                                    String masterRepositoryId)
            throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            // get the repository data
            RepositoryKey masterRepoKey = new RepositoryKey(masterRepositoryId);
            RepositoryDO repositoryData = getScm().getRepositoryData(getSessionKey(), masterRepoKey);
            // The VIEW check on the master repository uses its project path, which is only known
            // after the fetch above.
            checkPermission(masterRepoKey, RepositoryType.CATEGORY_VIEW.VIEW,
                repositoryData.getPath().getProjectPath());
            // get the replica map for the repository
            Collection repos = new ArrayList();
            // The replica map is requested for a one-element collection holding only this master
            // repository.
            repos.add(repositoryData.getId());
            RepositoryWithReplicasDO repoReplicasDO =
                    getScm().getRepositoryReplicaMap(getSessionKey(), repos);
            // The entry is looked up with the same RepositoryKey used for the fetch.
            RepositoryReplicaServerList replicaServerList =
                    (RepositoryReplicaServerList) repoReplicasDO.getRepoReplicaMap().get(
                        masterRepoKey);
            // do the marshalling
            ReplicatedRepositorySoapListMarshaler marshaler =
                    new ReplicatedRepositorySoapListMarshaler(getUserName(), repositoryData,
                            repoReplicasDO);
            // The marshaler also receives the caller's user name, the master data and the whole
            // replica map, not just the server list.
            ReplicatedRepositorySoapList replicaRepoList =
                    (ReplicatedRepositorySoapList) marshaler.rmiToSoap(replicaServerList);
            // return the repo list
            return replicaRepoList;
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    public String getAuthorizedKeysForUser(String sessionId, String username)
            throws RemoteException {
        checkAndSaveSessionId(sessionId);
        // require site admin to retrieve public keys
        if (!isSuperUser()) {
            // This is thrown before the Scm call, so a caller who is not an administrator never
            // triggers a key lookup.
            throw new PermissionDeniedFault(
                "You must be a site administrator to retrieve public keys of arbitrary user.");
        }
        String retv = (String) getScm().getAuthorizedKeys(getSessionKey(), username);
        // Clients always get a string. A missing key file comes back as empty rather than null.
        return nullToEmptyString(retv);
    }

    public String getAuthorizedKeys(String sessionId)
            throws RemoteException {
        checkAndSaveSessionId(sessionId);
        // The caller can read only their own keys here, and needs nothing beyond a valid session.
        String retv = (String) getScm().getAuthorizedKeys(getSessionKey(), getUserName());
        return nullToEmptyString(retv);
    }

    public void setAuthorizedKeys(String sessionId, String authorizedKeys)
            throws RemoteException {
        try {
            // Passing null selects the caller's account in the three-argument overload.
            setAuthorizedKeys(sessionId, null, authorizedKeys);
        } catch (Exception e) { // Convert any exception to RemoteException
            // Every exception, including SOAP faults, is rethrown as RemoteException with the
            // original as the cause. The message is the same whatever the actual failure was.
            throw new RemoteException(
                "InvalidUsernameException while trying to set authorizedKeys", e);
        }
    }

    public void setAuthorizedKeys(String sessionId, String username, String authorizedKeys)
            throws InvalidSessionFault, SystemFault, PermissionDeniedFault, NoSuchObjectFault {
        checkAndSaveSessionId(sessionId);
        try {
            // A null username means the caller's own keys and needs no extra permission. Any
            // explicit username, even the caller's own, requires the site-wide MANAGE_KEYS
            // permission.
            if (username == null) {
                username = getUserName();
            } else {
                checkSiteWidePermission(UserType.CATEGORY_EDIT.MANAGE_KEYS);
            }
            getScm().createAuthorizedKeysFile(getSessionKey(), username, authorizedKeys);
        } catch (InvalidUsernameException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Never returns null.
     */
    private static String nullToEmptyString(String string) {
        if (string == null) {
            string = "";
        }
        return string;
    }
}
