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
import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.scm.service.ScmService;
import com.vasoftware.sf.common.InvalidNameException;
import com.vasoftware.sf.common.SfSystemException;
import com.vasoftware.sf.common.filter.DateFilter;
import com.vasoftware.sf.common.filter.FilterAndCombiner;
import com.vasoftware.sf.common.filter.FilterOrCombiner;
import com.vasoftware.sf.common.filter.StringFilter;
import com.vasoftware.sf.common.util.AdapterParamTypeUtil;
import com.vasoftware.sf.common.util.StringUtil;
import com.vasoftware.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.vasoftware.sf.server.services.ServiceUtil;
import com.vasoftware.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.vasoftware.sf.server.services.integration.AdapterDO;
import com.vasoftware.sf.server.services.integration.AdapterList;
import com.vasoftware.sf.server.services.integration.AdapterRow;
import com.vasoftware.sf.server.services.integration.ExternalSystemDO;
import com.vasoftware.sf.server.services.integration.ExternalSystemInvalidException;
import com.vasoftware.sf.server.services.integration.ScmSystemDO;
import com.vasoftware.sf.server.services.scm.CheckoutCommand;
import com.vasoftware.sf.server.services.scm.CommitDO;
import com.vasoftware.sf.server.services.scm.CommitList;
import com.vasoftware.sf.server.services.scm.CommitListFilter;
import com.vasoftware.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.vasoftware.sf.server.services.scm.IllegalRepositoryMoveException;
import com.vasoftware.sf.server.services.scm.NoSuchRepositoryException;
import com.vasoftware.sf.server.services.scm.ReplicaRepositoryList;
import com.vasoftware.sf.server.services.scm.ReplicaServerDO;
import com.vasoftware.sf.server.services.scm.ReplicableScmExternalSystemList;
import com.vasoftware.sf.server.services.scm.RepositoryDO;
import com.vasoftware.sf.server.services.scm.RepositoryList;
import com.vasoftware.sf.server.services.scm.RepositoryReplicaServerList;
import com.vasoftware.sf.server.services.scm.RepositoryRow;
import com.vasoftware.sf.server.services.scm.RepositoryWithReplicasDO;
import com.vasoftware.sf.server.services.scm.ScmExternalSystemList;
import com.vasoftware.sf.server.services.scm.ScmLimitationException;
import com.vasoftware.sf.server.services.search.SearchQuerySyntaxException;
import com.vasoftware.sf.server.services.user.UserDO;
import com.vasoftware.sf.server.types.CommitType;
import com.vasoftware.sf.server.types.ExternalSystemKey;
import com.vasoftware.sf.server.types.FolderPath;
import com.vasoftware.sf.server.types.IntegrationType;
import com.vasoftware.sf.server.types.ItemPath;
import com.vasoftware.sf.server.types.NamedValue;
import com.vasoftware.sf.server.types.NamedValues;
import com.vasoftware.sf.server.types.ProjectKey;
import com.vasoftware.sf.server.types.ProjectPath;
import com.vasoftware.sf.server.types.ReplicaServerKey;
import com.vasoftware.sf.server.types.RepositoryKey;
import com.vasoftware.sf.server.types.RepositoryType;
import com.vasoftware.sf.server.types.ScmAppFolderType;
import com.vasoftware.sf.server.types.ScmApplication;
import com.vasoftware.sf.server.types.UserSessionKey;
import com.vasoftware.sf.server.types.UserType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * SOAP entry points for the SCM application. Each method saves the session, checks the caller's
 * permission where required, delegates to the SCM or integration service, marshals the result, and
 * maps service exceptions to the declared SOAP faults.
 */
public class ScmAppSoap extends WebService implements IScmAppSoap {

    /**
     * Retrieve a list of repositories for a given project
     *
     * @param sessionId   an authenticated session id
     * @param projectId   the project whose repositories will be listed
     *
     * @return the requested list
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the project id is invalid
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public RepositorySoapList getRepositoryList(String sessionId,
                                                String projectId)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault,
                    SystemFault {
        try {
            checkAndSaveSessionId(sessionId);

            ProjectPath projectPath = getProjectPath(projectId);
            ScmService scmService = ServiceUtil.getScmService();
            // View permission is enforced by the service. Its RBACPermissionDeniedException
            // becomes PermissionDeniedFault below.
            RepositoryList list = scmService.listRepositories(projectPath, new UserSessionKey[] {
                    getSessionKey()} );
            SoapMarshaler marshaler = RepositorySoapListMarshaler.getInstance();
            return (RepositorySoapList)marshaler.rmiToSoap(list);
        } catch(RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);

        }
    }


    /**
      * Retrieve a list of repositories for a given external system for which the passed in user has View permission
      *
      * @param sessionId   an authenticated session id
      * @param externalSystemId   the external system whose repositories will be listed
      * @param userName the user who should be used for permission checking
      *
      * @return the requested list
      * @throws InvalidSessionFault  if the session is not valid
      * @throws NoSuchObjectFault    if the external system id or the user name is invalid
      * @throws PermissionDeniedFault if the caller is not a site administrator
      * @throws SystemFault          if a system error occurs while performing the method
      * @throws IllegalArgumentFault if the user name or the external system id is null or empty
      */
     public RepositorySoapList getRepositoryListForExternalSystem(String sessionId,
                                                 String externalSystemId, String userName)
             throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault, SystemFault,
                     IllegalArgumentFault {
         // Throw exception if the user id is null or empty
         validateString("userName", userName);
         // Throw exception if the externalsystem id is null or empty
         validateString("externalSystemId", externalSystemId);

         try {
             checkAndSaveSessionId(sessionId);
             // Only site administrators may call this. userName is used solely to filter the list
             // by that user's View permission.
             if (! isSuperUser() ) {
                 throw new PermissionDeniedFault("You must be a site administrator to retrieve this list.");
             }           

             UserSessionKey ukey = getSessionKey();
             ExternalSystemKey externalSystemKey = new ExternalSystemKey(externalSystemId);
             // The returned data is unused. Any NoSuchObjectException this raises is turned into
             // NoSuchObjectFault below, before any repository is listed.
             ServiceUtil.getIntegrationService().getExternalSystemData(externalSystemKey, new UserSessionKey[]{});
            
             ScmService scmService = ServiceUtil.getScmService();
             RepositoryList list = scmService.listRepositories(externalSystemKey, new UserSessionKey[] {
                     ukey } );

             RepositoryList filteredList = new RepositoryList();

             ScmService scmService1 = ServiceUtil.getScmService();
             AccessControlService acsService = ServiceUtil.getAccessControlService();
             // Each repository is kept only if its folder can be resolved and userName, not the
             // caller, may view it. A missing folder or a denied view drops that one repository
             // and the loop goes on. An InvalidUsernameException for an unknown userName is not
             // caught here, so it fails the whole call as NoSuchObjectFault.
             for ( Iterator iter = list.iterator(); iter.hasNext();) {
                 RepositoryRow repositoryRow = (RepositoryRow)iter.next();
                 String repoDir = repositoryRow.getRepositoryPath();
                 FolderPath folderPath;
                 // If we cannot find the folder (or) cannot view the folder, then we should skip the repo from
                 // the list
                 try {
                     folderPath = scmService1.getFolderPathFromRepositoryDirectory(externalSystemKey, repoDir, new UserSessionKey[] {
                         ukey } );
                     acsService.checkPermission(userName, folderPath.getProjectPath(), RepositoryType.CATEGORY_VIEW.VIEW, folderPath, new UserSessionKey[] {
                         ukey } );                     
                 } catch ( NoSuchRepositoryException e ) {
                     // skip the repo
                     continue ;
                 } catch ( RBACPermissionDeniedException e ) {
                     // skip the repo
                     continue ;
                 }
                 filteredList.add(repositoryRow);
             }
             SoapMarshaler marshaler = RepositorySoapListMarshaler.getInstance();
             return (RepositorySoapList)marshaler.rmiToSoap(filteredList);
         } catch(RBACPermissionDeniedException e) {
             throw new PermissionDeniedFault(e);
         } catch(SfSystemException e) {
             throw new SystemFault(e);
         } catch (InvalidUsernameException e) {
             throw new NoSuchObjectFault(e);
         } catch (NoSuchObjectException e) {
             throw new NoSuchObjectFault(e);
        }
     }



    /**
     * Retrieve a list of changesets in a given repository
     *
     * @param sessionId   an authenticated session id
     * @param repositoryId  the repository whose changesets will be listed
     * @param filters including search criteria to retrieve list
     *
     * @return the requested list
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the repository id is invalid
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws InvalidFilterFault   if a filter name is null or unknown
     */
    public CommitSoapList getCommitList(String sessionId, String repositoryId, SoapFilter[] filters)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault, InvalidFilterFault {
        try {
            checkAndSaveSessionId(sessionId);

            FolderPath folderPath =
                    getFolderPath(repositoryId, RepositoryType.getType());
            // Permission is checked before the filters are parsed, so a caller without View gets
            // PermissionDeniedFault even when the filters are invalid.
            checkPermission(folderPath, RepositoryType.CATEGORY_VIEW.VIEW);
            
            // This stays null when filters is null or empty, so listCommits receives no filter.
            FilterAndCombiner filter = null;
            // Filters are combined as an AND across distinct names and an OR within one name. For
            // example, createdBy=a, createdBy=b and createdAfter=d give (createdBy=a OR
            // createdBy=b) AND (created after d). Repeated identical name/value pairs collapse
            // into one entry because values are held in a Set.
            if (filters != null && filters.length > 0) {
                // 1. aggregate filters by name into a map name->lists of values
                // 2. based on that map, construct the AND of ORs of filters
                HashMap aggregatedFilterMap = new HashMap();
                for (int i = 0; i < filters.length; i++) {
                    SoapFilter searchFilter = filters[i];
                    String filterName = searchFilter.getName();
                    if (filterName == null) {
                        throw new InvalidFilterFault("Invalid filter specification: null");
                    }
                    String filterValue = searchFilter.getValue();
                    // A null value becomes "" so it still takes part in the OR. For createdBy this
                    // means an equals-"" clause.
                    if (filterValue == null) {
                        filterValue = "";
                    }

                    if (!aggregatedFilterMap.containsKey(filterName)) {
                        Set values = new HashSet();
                        values.add(filterValue);
                        aggregatedFilterMap.put(filterName, values);
                    } else {
                        Set currValues = (Set) aggregatedFilterMap.get(filterName);
                        currValues.add(filterValue);
                        aggregatedFilterMap.put(filterName, currValues);
                    }
                }
                filter = new FilterAndCombiner();
                // HashMap iteration order is unspecified, so the order of the AND clauses is
                // arbitrary. That has no effect on the result. When several names are unknown,
                // which one the fault reports is also arbitrary.
                Iterator iterator = aggregatedFilterMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String filterName = (String) iterator.next();
                    FilterOrCombiner filterOrCombiner = new FilterOrCombiner();
                    Iterator iterator2 = ((Set) aggregatedFilterMap.get(filterName)).iterator();
                    while (iterator2.hasNext()) {
                        String filterValue = (String) iterator2.next();
                        // Filter names are matched case-sensitively. Any other name rejects the
                        // whole request before listCommits runs.
                        if ("createdAfter".equals(filterName)) {
                            filterOrCombiner.add(DateFilter.newAfterFilter(CommitListFilter.DATE_CREATED,
                                    FilterUtils.processDateString(filterValue)));
                        } else if ("createdBefore".equals(filterName)) {
                            filterOrCombiner.add(DateFilter.newBeforeFilter(CommitListFilter.DATE_CREATED,
                                    FilterUtils.processDateString(filterValue)));
                        } else if ("createdBy".equals(filterName)) {
                            filterOrCombiner.add(StringFilter.newEqualsFilter(CommitListFilter.CREATED_BY, filterValue));
                        } else {
                            throw new InvalidFilterFault("Invalid filter: " + filterName);
                        }
                    }
                    filter.add(filterOrCombiner);
                }
            }
            
            ScmService scmService = ServiceUtil.getScmService();
            CommitList list = scmService.listCommits(
                    folderPath, filter, new UserSessionKey[] {getSessionKey()});
            SoapMarshaler marshaler = CommitSoapListMarshaler.getInstance();
            return (CommitSoapList)marshaler.rmiToSoap(list);

        } catch(RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(SearchQuerySyntaxException e) {
            throw new SystemFault(e);
        }
    }


    /**
     * Retrieve commit data
     *
     * @param sessionId   an authenticated session id
     * @param commitId  the commit whose data will be retrieved
     *
     * @return the requested commit data
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the commit id is invalid
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public CommitSoapDO getCommitData(String sessionId, String commitId)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);

            ItemPath itemPath = getItemPath(commitId, CommitType.getType());
            checkPermission(itemPath, CommitType.CATEGORY_VIEW.VIEW);

            ScmService scmService = ServiceUtil.getScmService();
            CommitDO commit = scmService.getCommitData(itemPath, new UserSessionKey[] {
                    getSessionKey()} );
            SoapMarshaler marshaler = CommitSoapDOMarshaler.getInstance();
            return (CommitSoapDO)marshaler.rmiToSoap(commit);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Same as getCommitData, but the result is marshalled to Commit2SoapDO.
     */
    public Commit2SoapDO getCommitData2(String sessionId, String commitId)
            throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);

            ItemPath itemPath = getItemPath(commitId, CommitType.getType());
            checkPermission(itemPath, CommitType.CATEGORY_VIEW.VIEW);

            ScmService scmService = ServiceUtil.getScmService();
            CommitDO commit = scmService.getCommitData(itemPath, new UserSessionKey[] {
                    getSessionKey()} );
            SoapMarshaler marshaler = Commit2SoapDOMarshaler.getInstance();
            return (Commit2SoapDO)marshaler.rmiToSoap(commit);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Retrieve a repository, given an external system id and a repositoryDirectory.
     *
     * @param sessionId   an authenticated session id
     * @param externalSystemId  the key of the external system where the repository resides
     * @param repositoryDirectory  the directory of the repository
     *
     * @return the requested repository object
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the repository does not exist
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public RepositorySoapDO getRepositoryData(String sessionId, String externalSystemId, String repositoryDirectory)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            RepositoryDO repository = scmService.getRepositoryData(
                    new ExternalSystemKey(externalSystemId),
                    repositoryDirectory,
                    new UserSessionKey[] {getSessionKey()} );
            // The repository has to be loaded before the permission check because its project path
            // is known only from the stored data. So an unknown repository reports
            // NoSuchObjectFault even to a caller who could not have viewed it.
            checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                    repository.getPath().getProjectPath());

            SoapMarshaler marshaler = RepositorySoapDOMarshaler.getInstance();
            return (RepositorySoapDO)marshaler.rmiToSoap(repository);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchRepositoryException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Same as getRepositoryData, but the result is marshalled to Repository2SoapDO.
     */
    public Repository2SoapDO getRepository2Data(String sessionId, String externalSystemId, String repositoryDirectory)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            RepositoryDO repository = scmService.getRepositoryData(
                    new ExternalSystemKey(externalSystemId),
                    repositoryDirectory,
                    new UserSessionKey[] {getSessionKey()} );
            checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                    repository.getPath().getProjectPath());

            SoapMarshaler marshaler = Repository2SoapDOMarshaler.getInstance();
            return (Repository2SoapDO)marshaler.rmiToSoap(repository);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchRepositoryException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Retrieve a repository by its key
     *
     * @param sessionId   an authenticated session id
     * @param repositoryId  the id of the repository
     * @return the requested repository object
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the repository key is invalid
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public RepositorySoapDO getRepositoryDataById(String sessionId, String repositoryId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            RepositoryDO repository = scmService.getRepositoryData(
                    new RepositoryKey(repositoryId),
                    new UserSessionKey[] {getSessionKey()} );
            checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                    repository.getPath().getProjectPath());

            SoapMarshaler marshaler = RepositorySoapDOMarshaler.getInstance();
            return (RepositorySoapDO)marshaler.rmiToSoap(repository);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Same as getRepositoryDataById, but the result is marshalled to Repository2SoapDO.
     */
    public Repository2SoapDO getRepository2DataById(String sessionId, String repositoryId)
        throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            RepositoryDO repository = scmService.getRepositoryData(
                    new RepositoryKey(repositoryId),
                    new UserSessionKey[] {getSessionKey()} );
            checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                    repository.getPath().getProjectPath());

            SoapMarshaler marshaler = Repository2SoapDOMarshaler.getInstance();
            return (Repository2SoapDO)marshaler.rmiToSoap(repository);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }


    /**
     * Update a repository
     *
     * @param sessionId   an authenticated session id
     * @param repository  the updated repository object
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the repository id is invalid
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws VersionMismatchFault if the repository was modified in the meantime
     */
    public void setRepositoryData(String sessionId, Repository2SoapDO repository) 
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault,
                VersionMismatchFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            // We need to determine the existing project in order to check permission in that project
            // before allowing the repository edit
            RepositoryDO original = scmService.getRepositoryData(new RepositoryKey(repository.getId()),
                    new UserSessionKey[]{getSessionKey()} );
            // Permission is checked in the project the stored repository belongs to, not in
            // whatever the incoming object contains.
            checkPermission(original.key(), RepositoryType.CATEGORY_EDIT.EDIT,
                    original.getPath().getProjectPath());
            
            SoapMarshaler marshaler = Repository2SoapDOMarshaler.getInstance();
            scmService.setRepositoryData((RepositoryDO) marshaler.soapToRmi(repository),
                    new UserSessionKey[] {getSessionKey()} );

        } catch(VersionMismatchException e) {
            throw new VersionMismatchFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        }
    }


    /**
     * Update a repository replica
     *
     * @param sessionId   an authenticated session id
     * @param replica  the updated repository replica data
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the replica id is invalid
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public void setReplicaData(String sessionId, ReplicaDataSoapDO replica)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault,
            NoSuchObjectFault, VersionMismatchFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            // Loading the stored replica first makes an unknown replica id fail as
            // NoSuchObjectFault before anything is written. It also supplies the manager name for
            // the permission check.
            ReplicaServerDO original = scmService.getReplicaServer(new ReplicaServerKey(
                        replica.getId()), new UserSessionKey[]{getSessionKey()});
            
            // Site administrators and the user who manages this replica may edit it directly.
            // Everyone else needs the site-wide EDIT_SCM permission, checked on the root project.
            if (!isSuperUser() &&
                    !getUserData().getUsername().equals(
                    original.getManagedByUsername())) {
                checkGeneralPermission(
                        ProjectPath.ROOT_PROJECT_PATH,
                        IntegrationType.CATEGORY_EDIT.EDIT_SCM
                );
            }
            
            SoapMarshaler marshaler = ReplicaDataSoapDOMarshaler.getInstance();
            scmService.setReplicaServerData(
                    (ReplicaServerDO) marshaler.soapToRmi(replica),
                    new UserSessionKey[] {getSessionKey()} );

        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateReplicaCommandException e) {
            throw new SystemFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        }
    }



    /**
     * Retrieve replica data by replica server key
     *
     * @param sessionId   an authenticated session id
     * @param replicaId  the key of the replica server
     * @return replica DO
     * @throws NoSuchObjectFault    if the replica id is invalid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws RemoteException      if the session is not valid or another fault occurs
     */
    public ReplicaDataSoapDO getReplicaData(String sessionId, String replicaId)
            throws RemoteException, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            ReplicaServerDO replica = scmService.getReplicaServer(
                    new ReplicaServerKey(replicaId),
                    new UserSessionKey[] {getSessionKey()} );

            SoapMarshaler marshaler = ReplicaDataSoapDOMarshaler.getInstance();
            return (ReplicaDataSoapDO)marshaler.rmiToSoap(replica);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }


    public String getSCMCheckoutCommand(String sessionId, String repositoryId, String userName)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();

            RepositoryDO repository = scmService.getRepositoryData(
                    new RepositoryKey(repositoryId),
                    new UserSessionKey[] {getSessionKey()} );
            checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                    repository.getPath().getProjectPath());

            // The external system is looked up from the repository, so the caller supplies only
            // the repository id.
            ExternalSystemDO scmSystem = ServiceUtil.getIntegrationService().getExternalSystemData(
                    repository.getSystemId(), new UserSessionKey[] {getSessionKey()} );

            // A referenced external system that is not an SCM system is reported as SystemFault
            // through the catch below.
            if(!(scmSystem instanceof ScmSystemDO)) {
                throw new SfSystemException("External system is not an SCM system!");
            }
            ScmSystemDO extSystem = (ScmSystemDO)scmSystem;
            // The checkout string is built for the given userName, which need not be the caller.
            return extSystem.getCheckoutString(userName, repository.getRepositoryPath());

        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }


    public CheckoutCommandSoapList getSCMCheckoutCommands(
            String sessionId,
            String repositoryId
    ) throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        // The session is saved outside any try block, and the user data read next depends on it.
        checkAndSaveSessionId(sessionId);
        UserDO user = getUserData();

        RepositoryDO repository;
        try {
            repository = ServiceUtil.getScmService().getRepositoryData(
                    new RepositoryKey(repositoryId),
                    new UserSessionKey[] {getSessionKey()} );
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }

        checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repository.getPath().getProjectPath());

        // The specification is built for the caller, the repository and the saved session.
        // Permission has already been checked on the repository's project.
        CheckoutCommand.CheckoutCommandSpecification replication =
            new ScmCheckoutCommandsBuilder()
            .withSession(getSessionKey())
            .withUser(user)
            .withRepository(repository)
            .build();
        return (CheckoutCommandSoapList)
        CheckoutCommandSoapListMarshaler.getInstance().rmiToSoap(replication);
    }

    public CheckoutCommandSoapList getSCMCheckoutCommandsForReplica(
            String sessionId,
            String repositoryId,
            String replicaId
    ) throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        checkAndSaveSessionId(sessionId);
        UserDO user = getUserData();

        RepositoryDO repository;
        try {
            repository = ServiceUtil.getScmService().getRepositoryData(
                    new RepositoryKey(repositoryId),
                    new UserSessionKey[] {getSessionKey()} );
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }

        checkPermission(repository.key(), RepositoryType.CATEGORY_VIEW.VIEW,
                repository.getPath().getProjectPath());

        // Same as getSCMCheckoutCommands, but the specification also names the replica the
        // commands should target.
        CheckoutCommand.CheckoutCommandSpecification replication =
            new ScmCheckoutCommandsForReplicaBuilder()
            .withSession(getSessionKey())
            .withUser(user)
            .withRepository(repository)
            .withReplica(replicaId)
            .build();
        return (CheckoutCommandSoapList)
        CheckoutCommandSoapListMarshaler.getInstance().rmiToSoap(replication);
    }

    /**
     * Create a repository
     *
     * @param sessionId   an authenticated session id
     * @return the created repository, or an empty repository object if creation awaits approval
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the external system is invalid
     * @throws SystemFault          if a system error occurs while performing the method,
     *                              for example if the directory is not valid
     */
    public RepositorySoapDO createRepository(
            String sessionId,
            String projectId,
            String externalSystemId,
            String repositoryDirectory,
            String title,
            String description,
            boolean idRequiredOnCommit,
            boolean hideMonitoringDetails, String comment)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ProjectPath projectPath = getProjectPath(projectId);
            // Creating a repository requires the create-repository permission on the project's SCM
            // application folder.
            checkPermission(ScmApplication.getApplicationFolder(projectPath),
                    ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
            ScmService scmService = ServiceUtil.getScmService();
            ExternalSystemKey integrationKey = new ExternalSystemKey(externalSystemId);
            RepositoryDO repository = scmService.createRepository(projectPath,
                      repositoryDirectory, 
                      title,
                      description,
                      idRequiredOnCommit,
                      integrationKey,
                      comment,
                      hideMonitoringDetails, false, new UserSessionKey[] {
                        getSessionKey()});

            // A null repository together with a RequireApproval adapter parameter of "true" (any
            // letter case, e.g. "TRUE") means the creation is waiting for approval. An empty
            // RepositorySoapDO is returned in that case. A missing or different RequireApproval
            // value falls through to the marshaler.
            if (repository == null) {
                ExternalSystemDO externalSystem = ServiceUtil.getIntegrationService().getExternalSystemData(integrationKey, new UserSessionKey[]{ getSessionKey() });
                String doTagSupport = externalSystem.getAdapterParams().get("RequireApproval");
                if (doTagSupport != null && "true".equals(doTagSupport.toLowerCase())) {
                    return new RepositorySoapDO();
                }
            }
            
            SoapMarshaler marshaler = RepositorySoapDOMarshaler.getInstance();
            return (RepositorySoapDO)marshaler.rmiToSoap(repository);

        } catch (InvalidNameException e) {
            throw new SystemFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SystemFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateRepositoryException e) {
            throw new SystemFault(e);
        }
    }

    public Repository2SoapDO createRepository2(
            String sessionId,
            String projectId,
            String externalSystemId,
            String repositoryDirectory,
            String title,
            String description,
            boolean idRequiredOnCommit,
            boolean hideMonitoringDetails, 
            String comment,
            RepositoryParameter2SoapDO[] params)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            ProjectPath projectPath = getProjectPath(projectId);
            checkPermission(ScmApplication.getApplicationFolder(projectPath),
                    ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
            ScmService scmService = ServiceUtil.getScmService();

            Repository2SoapDOMarshaler marshaller = Repository2SoapDOMarshaler.getInstance();
            ExternalSystemKey integrationKey = new ExternalSystemKey(externalSystemId);
            RepositoryDO repository = scmService.createRepository(projectPath,
                  repositoryDirectory,
                  title,
                  description,
                  idRequiredOnCommit,
                  integrationKey,
                  comment,
                  hideMonitoringDetails, false, marshaller.soapToRmiParams(params),
                  new UserSessionKey[] {
                      getSessionKey()});

            // Same approval handling as createRepository, but the empty result is a
            // Repository2SoapDO.
            if (repository == null) {
                ExternalSystemDO externalSystem = ServiceUtil.getIntegrationService().getExternalSystemData(integrationKey, new UserSessionKey[]{ getSessionKey() });
                String doTagSupport = externalSystem.getAdapterParams().get("RequireApproval");
                if (doTagSupport != null && "true".equals(doTagSupport.toLowerCase())) {
                    return new Repository2SoapDO();
                }
            }

            return (Repository2SoapDO)marshaller.rmiToSoap(repository);

        } catch (InvalidNameException e) {
            throw new SystemFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SystemFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateRepositoryException e) {
            throw new SystemFault(e);
        }
    }

    public void deleteRepository(String sessionId, String repositoryId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            // The key is built before the session is checked. The repository is then loaded so
            // that delete permission can be checked in its own project.
            final RepositoryKey key = new RepositoryKey(repositoryId);
            checkAndSaveSessionId(sessionId);
            ScmService scmService = ServiceUtil.getScmService();
            RepositoryDO repository = scmService.getRepositoryData(key, new UserSessionKey[] {getSessionKey()});
            checkPermission(repository.key(), RepositoryType.CATEGORY_DELETE.DELETE,
                    repository.getPath().getProjectPath());
            scmService.deleteRepository(key, new UserSessionKey[] {getSessionKey()} );
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (ScmLimitationException e) {
            throw new SystemFault(e);
        }
    }

    public RepositorySoapDO moveRepository(String sessionId, String repositoryId, String projectId)
            throws InvalidSessionFault, NoSuchObjectFault, ObjectAlreadyExistsFault, PermissionDeniedFault, SystemFault {
        try{
        checkAndSaveSessionId(sessionId);
        final UserSessionKey sKey = getSessionKey();

        final RepositoryKey repositoryKey = new RepositoryKey(repositoryId);
        final ProjectKey destinationProjectKey = new ProjectKey(projectId);
        final ProjectPath destinationProjectPath = getProjectPath(projectId);

        final ScmService scmService =  ServiceUtil.getScmService();
        RepositoryDO repository = scmService.getRepositoryData(repositoryKey, new UserSessionKey[] {sKey});
        // The caller must be able to delete the repository in its current project and to create
        // repositories in the destination. Both checks run before the move, so a denial leaves the
        // repository where it is.
        checkPermission(repository.getPath(), RepositoryType.CATEGORY_DELETE.DELETE);
        checkPermission(ScmApplication.getApplicationFolder(destinationProjectPath),
                ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
        
        scmService.moveRepository(repositoryKey, destinationProjectKey, new UserSessionKey[] {sKey});

        // The repository is read again after the move so the returned data reflects the
        // destination project.
        repository = scmService.getRepositoryData(repositoryKey, new UserSessionKey[] {sKey});

        SoapMarshaler marshaller = RepositorySoapDOMarshaler.getInstance();
        return (RepositorySoapDO)marshaller.rmiToSoap(repository);

        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new ObjectAlreadyExistsFault(e);
        } catch (IllegalRepositoryMoveException e) {
            throw new SystemFault(e);
        }catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Retrieve all the adapter names with category as SCM.
     *
     * @param sessionId   an authenticated session id
     * @return the list of adapter names, or empty list
     * @throws InvalidSessionFault  if the session is not valid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws PermissionDeniedFault if the user may not manage SCM integrations
     */
    public String[] getScmAdapterNames(String sessionId) 
        throws InvalidSessionFault, PermissionDeniedFault, SystemFault {

        checkAndSaveSessionId(sessionId);
        // Callers need to be site administrators or to hold the site-wide permission to edit SCM
        // integrations.
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
            throw new PermissionDeniedFault("You must be a site administrator to list the SCM adapter names.");
        }

        final UserSessionKey sKey = getSessionKey();
        final String adapterCategory = "SCM";

        AdapterList adapterRows =
            ServiceUtil.getIntegrationService().listAdapters(adapterCategory, new UserSessionKey[] {sKey});

        // A null or empty adapter list yields an empty array, never null.
        if (adapterRows==null || adapterRows.size()==0) {
            return new String[] {};
        }

        // Names are returned in the order the adapter list iterates.
        String[] result = new String[adapterRows.size()];
        Iterator it = adapterRows.iterator();
        int count = 0;
        while (it.hasNext()) {
            AdapterRow adapterRow = (AdapterRow) it.next();
            result[count] = adapterRow.getAdapterName();
            count++;
        }                                                        

        return result;
    }

    /**
     * Retrieve all the adapter parameter names with their types for a specific Adapter            
     *
     * @param sessionId   an authenticated session id
     * @return the list of adapter parameter names and their values, or empty list
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the adapater name is invalid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws PermissionDeniedFault if the user may not manage SCM integrations
     */
    public SoapNamedValues getScmAdapterParameterNamesWithType(String sessionId, String adapterName)
        throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault, SystemFault {
        checkAndSaveSessionId(sessionId);
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
            throw new PermissionDeniedFault("You must be a site administrator to get the adapter parameter names with types.");
        }
        final UserSessionKey sKey = getSessionKey();

        AdapterDO adapterData = null;
        try {
            adapterData = ServiceUtil.getIntegrationService().getAdapterData(adapterName, new UserSessionKey[] {sKey});
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }

        // The names and values arrays are parallel. Each value is the parameter's declared type,
        // the same string isAdapterTypeValid validates against.
        SoapNamedValues adapterParamTypesSoap = new SoapNamedValues();

        NamedValue [] adapterParamTypes = adapterData.getAdapterParamTypes();

        int numOfAdapterParamTypes = adapterParamTypes.length;
        String [] adapterParamTypesNames = new String[numOfAdapterParamTypes];
        String [] adapterParamTypesValues = new String[numOfAdapterParamTypes];
        for(int i=0; i<numOfAdapterParamTypes; i++){
            NamedValue adapterParamType = adapterParamTypes[i];
            adapterParamTypesNames[i] = adapterParamType.getName();
            adapterParamTypesValues[i] = adapterParamType.getValue();
        }
        adapterParamTypesSoap.setNames(adapterParamTypesNames);
        adapterParamTypesSoap.setValues(adapterParamTypesValues);

        return adapterParamTypesSoap;
    }

    /**
     * Add a external system to a specific adapter
     *
     * @param sessionId   an authenticated session id
     * @return the externalSystemId
     * @throws InvalidSessionFault  if the session is not valid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws PermissionDeniedFault if the user may not manage SCM integrations
     */
    public String addExternalSystem(String sessionId, 
                                    String adapterType, 
                                    String title, 
                                    String description, 
                                    SoapNamedValues adapterTypeParameters) 
        throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {

        try {
            // These checks run before the session check, so bad input is reported as SystemFault
            // regardless of the session.
            if (StringUtil.isEmpty(adapterType)) {
                throw new SystemFault("The adapter type must be provided.");
            }
            if (StringUtil.isEmpty(title)) {
                throw new SystemFault("The title must be provided.");
            }
            if (StringUtil.isEmpty(description)) {
                throw new SystemFault("The description must be provided.");
            }
            // Names and values are paired by index. For example, names [a, b] with values [x, y]
            // give a=x and b=y, which is why their lengths must be equal and non-zero.
            if (adapterTypeParameters == null
                    || adapterTypeParameters.getNames().length == 0
                    || adapterTypeParameters.getValues().length == 0) {
                throw new SystemFault("There must be at least one adapter parameter with name and related value.");
            }
            if (adapterTypeParameters.getNames().length !=
                    adapterTypeParameters.getValues().length) {
                throw new SystemFault("The parameters names and values do not match.");
            }

            checkAndSaveSessionId(sessionId);
            if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
                 throw new PermissionDeniedFault("You must be a site administrator to add an external system.");
            }            
            final UserSessionKey userSessionKey = getSessionKey();
            // A site-level configuration switch can forbid creating new integration servers
            // altogether.
            if (ServiceUtil.getConfigurationService().getConfiguration(new UserSessionKey[]{ userSessionKey})
                    .getIsIntegrationServersCreationDisabled()){
                throw new SystemFault("This site does not allow external integrations.");
            }

            AdapterDO selectedAdapterData = null;
            selectedAdapterData = ServiceUtil.getIntegrationService().getAdapterData(adapterType,
                                                                    new UserSessionKey[] {userSessionKey});
            if(selectedAdapterData == null) {
                throw new NoSuchObjectFault("The adapter type '"+adapterType+"' is invalid.");
            }
            final NamedValue [] adapterParamTypes = selectedAdapterData.getAdapterParamTypes();
            final NamedValues externalParams = (NamedValues)
                NamedValuesMarshaler.getInstance().soapToRmi(adapterTypeParameters);
            final Set externalParamNames = externalParams.keySet();
            // The array is sized from the marshalled map rather than the raw names array, so it
            // holds exactly one slot per distinct key.
            final NamedValue newParams[] = new NamedValue[externalParams.size()];
            int ii = 0;
            // Each supplied parameter must be declared by the adapter type and have a value of the
            // declared type. The first invalid one aborts with NoSuchObjectFault and no external
            // system is created.
            for(Iterator it = externalParamNames.iterator(); it.hasNext();) {
                String externalParamNameKey = (String) it.next();
                String externalParamValue = externalParams.get(externalParamNameKey);
                boolean isValid = isAdapterTypeValid(adapterParamTypes, externalParamNameKey, externalParamValue);
                if(!isValid){
                    throw new NoSuchObjectException("The parameter type/value '"+
                            externalParamNameKey+
                            "="+
                            externalParamValue+
                            "' is invalid for the adapter type '"+
                            adapterType+
                            "'");
                }
                newParams[ii] = new NamedValue(externalParamNameKey, externalParamValue);
                ii++;
            }
            ExternalSystemDO systemData =
                ServiceUtil.getIntegrationService().addExternalSystem(title, description, adapterType,
                        "SCM",
                        newParams,
                        new UserSessionKey[] {userSessionKey});

            // The GUID of the new system's key is returned as its external system id.
            return systemData.getId().getGuid();
        } catch(ExternalSystemInvalidException e) {
            throw new SystemFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }

    }


    /**
     * Get the external system details
     *
     * @param sessionId   an authenticated session id
     * @return the external system details
     * @throws InvalidSessionFault  if the session is not valid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws PermissionDeniedFault if the user may not view SCM integrations
     */
    public ExternalSystemSoapDO getExternalSystem(String sessionId, String systemId)
        throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        ExternalSystemDO systemData =  null;
        // The id is checked before the session, so an empty id is reported as SystemFault even for
        // an invalid session.
        if (StringUtil.isEmpty(systemId)) {
            throw new SystemFault("The external system id must be provided.");
        }

        checkAndSaveSessionId(sessionId);
        // Viewing an external system needs site administrator rights or the site-wide view-SCM
        // permission. Editing it needs EDIT_SCM.
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_VIEW.VIEW_SCM)) {
            throw new PermissionDeniedFault("You do not have permission to view the external system details.");
        }
        final UserSessionKey userSessionKey = getSessionKey();
        try {
            systemData = ServiceUtil.getIntegrationService().getExternalSystemData(new ExternalSystemKey(systemId),
                new UserSessionKey[] {userSessionKey});
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
        return (ExternalSystemSoapDO)
                ExternalSystemSoapDOMarshaler.getInstance().rmiToSoap(systemData);
    }

    /**
     * Get the external systems list
     *
     * @param sessionId   an authenticated session id
     * @return the list of external systems
     * @throws InvalidSessionFault  if the session is not valid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws PermissionDeniedFault if the user may not view SCM integrations
     */
    public ExternalSystemSoapList getExternalSystemList(String sessionId)
        throws InvalidSessionFault, PermissionDeniedFault, SystemFault {
        checkAndSaveSessionId(sessionId);
        if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_VIEW.VIEW_SCM)) {
            throw new PermissionDeniedFault("You do not have permission to view the external system lists.");
        }
        ScmExternalSystemList systemList = ServiceUtil.getScmService().getScmExternalSystemsList(new UserSessionKey[]{
                getSessionKey()});
        return (ExternalSystemSoapList)
                ExternalSystemSoapListMarshaler.getInstance().rmiToSoap(systemList);
    }

    /**
     * Update the external system details
     *
     * @param sessionId   an authenticated session id
     * @param systemData the external system details
     * @throws InvalidSessionFault  if the session is not valid
     * @throws SystemFault          if a system error occurs while performing the method
     * @throws NoSuchObjectFault            if the adpater type is invalid
     * @throws PermissionDeniedFault if the user may not manage SCM integrations
     * @throws InvalidOperationFault if the adapter name or category would be changed
     */
    public void setExternalSystemData(String sessionId, ExternalSystemSoapDO systemData)
        throws NoSuchObjectFault, SystemFault, InvalidSessionFault, PermissionDeniedFault, InvalidOperationFault {
        try {
            // Input is validated before the session is checked, so malformed data is reported as
            // SystemFault even for an invalid session.
            if (StringUtil.isEmpty(systemData.getId())) {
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
            // At least one parameter is required, and the names and values arrays must have equal
            // length because they are paired by index.
            if (systemData.getAdapterParamTypes() == null
                    || systemData.getAdapterParamTypes().getNames().length == 0
                    || systemData.getAdapterParamTypes().getValues().length == 0) {
                throw new SystemFault("There must be at least one adapter parameter with name and related value.");
            }
            if (systemData.getAdapterParamTypes().getNames().length !=
                    systemData.getAdapterParamTypes().getValues().length) {
                throw new SystemFault("The parameters names and values do not match.");
            }
            checkAndSaveSessionId(sessionId);
            if (!isSuperUser() && !hasSiteWidePermission(IntegrationType.CATEGORY_EDIT.EDIT_SCM)) {
                 throw new PermissionDeniedFault("You must be a site administrator (or) you must have "+
                                                 "Manage SCM Integrations permissions to update an external system.");
            }
            final UserSessionKey userSessionKey = getSessionKey();

            ExternalSystemDO currentSystemData = ServiceUtil.getIntegrationService().getExternalSystemData(new ExternalSystemKey(systemData.getId()),
                    new UserSessionKey[] {userSessionKey});

            // The adapter name and category of an existing external system cannot be changed
            // through this call. Any difference from the stored values is rejected before the
            // parameters are examined.
            if(!currentSystemData.getAdapterName().equals(systemData.getAdapterName())
                    || !currentSystemData.getAdapterCategory().equals(systemData.getAdapterCategory()) ) {
                throw new InvalidOperationFault("editing adapter name/category of external system is not possible");
            }

            String adapterType = systemData.getAdapterName();
            AdapterDO selectedAdapterData = null;
            selectedAdapterData = ServiceUtil.getIntegrationService().getAdapterData(adapterType,
                                                                    new UserSessionKey[] {userSessionKey});
            if(selectedAdapterData == null) {
                throw new NoSuchObjectFault("The adapter type '"+adapterType+"' is invalid.");
            }
            final NamedValue [] adapterParamTypes = selectedAdapterData.getAdapterParamTypes();

            ExternalSystemDO receivedData = (ExternalSystemDO)ExternalSystemSoapDOMarshaler.getInstance().soapToRmi(systemData);

            // checking for adapter parameters
            final NamedValues externalParams = receivedData.getAdapterParams();
            final Set externalParamNames = externalParams.keySet();
            final NamedValue newParams[] = new NamedValue[externalParams.size()];
            int ii = 0;
            // Every incoming parameter must be declared by the adapter and pass its type check.
            // The first failure aborts with NoSuchObjectFault before anything is saved.
            for(Iterator it = externalParamNames.iterator(); it.hasNext();) {
                String externalParamNameKey = (String) it.next();
                String externalParamValue = externalParams.get(externalParamNameKey);
                boolean isValid = isAdapterTypeValid(adapterParamTypes, externalParamNameKey, externalParamValue);
                if(!isValid){
                    throw new NoSuchObjectException("The parameter type/value '"+
                            externalParamNameKey+
                            "="+
                            externalParamValue+
                            "' is invalid for the adapter type '"+
                            adapterType+
                            "'");
                }
                newParams[ii] = new NamedValue(externalParamNameKey, externalParamValue);
                ii++;
            }

            // The whole marshalled object, parameters included, is what gets stored.
            ServiceUtil.getIntegrationService().setExternalSystemData(receivedData, new UserSessionKey[] {userSessionKey});

        } catch (ExternalSystemInvalidException e) {
            throw new SystemFault(e);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Looks up the declared type of the named parameter among the adapter's parameter types and
     * validates the given value against it. Only the first entry with that name is used. A name
     * the adapter does not declare, other than "isCSVN", is invalid.
     */
    private boolean isAdapterTypeValid(NamedValue[] adapterTypeParams, String name, String givenTypeValue){
            for(int ii=0; ii<adapterTypeParams.length; ii++){
                if(adapterTypeParams[ii].getName().equals(name)){
                    String parameterType = adapterTypeParams[ii].getValue();
                    // 1 means the value passed the type validation
                    return AdapterParamTypeUtil.validate(parameterType, givenTypeValue) == 1;
                }
            }
            // "isCSVN" is accepted even when the adapter does not declare it. It is validated as a
            // boolean.
            if(name.equals("isCSVN")){
                return AdapterParamTypeUtil.validate("boolean", givenTypeValue) == 1;
            }
            return false;
    }


    /**
     * Returns the id of a commit for a given external system and a given repository.
     * Note that this is unsafe, as it could return a commit id that does not exist
     * in the given repository.
     *
     * @param sessionId   an authenticated session id
     * @param revision  a revision number on the external system
     * @param externalSystemId  the system in which the commit occurred
     * @param repoPath the repository path
     *
     * @return the requested commit id
     * @throws InvalidSessionFault  if the session is not valid
     * @throws NoSuchObjectFault    if the commit cannot be found
     * @throws PermissionDeniedFault if the user lacks the required permission
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public String getCommitId(String sessionId, String revision,
            String externalSystemId, String repoPath)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault {
        try {
            checkAndSaveSessionId(sessionId);

            ScmService scmService = ServiceUtil.getScmService();
            // Permission is enforced by the service and surfaces here as
            // RBACPermissionDeniedException.
            return scmService.getCommitID(
                    revision, externalSystemId, repoPath, new UserSessionKey[] {getSessionKey()});
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }

    }

    /**
     * Get a list of replicable SCM external systems
     *
     * @param sessionId an authenticated session id
     * @return the ReplicableScmExternalSystemSoapList
     * @throws InvalidSessionFault  if the session is not valid
     * @throws SystemFault          if a system error occurs while performing the method
     */
    public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList(
            String sessionId
    ) throws SystemFault, InvalidSessionFault {
        try {
            checkAndSaveSessionId(sessionId);
            UserSessionKey sKey = getSessionKey();
            ReplicableScmExternalSystemList replicableSys =
                ServiceUtil.getScmService().getReplicableScmExternalSystemsList(
                    new UserSessionKey[] {sKey});
            SoapMarshaler marshaller =
                ReplicableScmExternalSystemSoapListMarshaler.getInstance();
            return (ReplicableScmExternalSystemSoapList)
            marshaller.rmiToSoap(replicableSys);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList2(
            String sessionId,
            String adapterName
    ) throws SystemFault, InvalidSessionFault {
        try {
            checkAndSaveSessionId(sessionId);
            UserSessionKey sKey = getSessionKey();
            // An empty or null adapter name passes a null array to the service. Otherwise the
            // service receives a single-name array.
            final String[] adapterNames = StringUtil.isEmpty(adapterName) ? null : new String[]{adapterName};
            ReplicableScmExternalSystemList replicableSys =
                ServiceUtil.getScmService().getReplicableScmExternalSystemsList(
                    adapterNames, new UserSessionKey[] {sKey});
            SoapMarshaler marshaller =
                ReplicableScmExternalSystemSoapListMarshaler.getInstance();
            return (ReplicableScmExternalSystemSoapList)
            marshaller.rmiToSoap(replicableSys);
        } catch(SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Return the list of repositories replicating the passed in masterRepository
     *
     * @param sessionId  the session id
     * @param masterRepositoryId  the id of the masterRepository
     * @return  the list of repositories replicating the master repository
     * @throws InvalidSessionFault if the session is invalid
     * @throws PermissionDeniedFault if permission was denied
     * @throws NoSuchObjectFault if the master repository does not exist
     * @throws SystemFault if any error happens while forming the result list
     */
    public ReplicatedRepositorySoapList getReplicatedRepositoryList(String sessionId, String masterRepositoryId)
            throws InvalidSessionFault, PermissionDeniedFault, NoSuchObjectFault, SystemFault {
        try {
            checkAndSaveSessionId(sessionId);

            RepositoryKey masterRepoKey = new RepositoryKey(masterRepositoryId);
            final ScmService scmService = ServiceUtil.getScmService();
            RepositoryDO repositoryData = scmService.getRepositoryData(masterRepoKey,
                      new UserSessionKey[] {getSessionKey()} );
            checkPermission(masterRepoKey, RepositoryType.CATEGORY_VIEW.VIEW,
                    repositoryData.getPath().getProjectPath());
            // The service takes a collection of repositories, so the single master is wrapped in
            // one. The resulting map is keyed by RepositoryKey, which is why the entry is fetched
            // with masterRepoKey.
            Collection repos = new ArrayList();
            repos.add(repositoryData.getId());
            RepositoryWithReplicasDO repoReplicasDO =  scmService.getRepositoryReplicaMap(repos, new
                    UserSessionKey[]{getSessionKey()});
            final RepositoryReplicaServerList replicaServerList = (RepositoryReplicaServerList)
                    repoReplicasDO.getRepoReplicaMap().get(masterRepoKey);

            // The marshaler is built per call because it needs the caller's user name and the
            // master repository's data.
            ReplicatedRepositorySoapListMarshaler marshaler =
                    new ReplicatedRepositorySoapListMarshaler(getUserName(), repositoryData);
            ReplicatedRepositorySoapList replicaRepoList =
                    (ReplicatedRepositorySoapList)marshaler.rmiToSoap(replicaServerList);

            return replicaRepoList;

        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }

    }

    /**
     * Return the list of replicas for an external system. This web API may be called
     * before repositories are created on this scm external system.
     *
     * @param sessionId  the session id
     * @param externalSystemId the id of the external system
     * @param approvedOnly whether to show only approved replicas
     * @return the list of replicas for this entity
     * @throws InvalidSessionFault if the session is invalid
     * @throws IllegalArgumentFault if the external system id is null or empty
     */
    public ReplicaServerSoapList getReplicaListForExternalSystem(String sessionId,
                                                                 String externalSystemId,
                                                                 boolean approvedOnly)
            throws InvalidSessionFault, IllegalArgumentFault {
        // Throw exception if the external system id is null or empty
        validateString("externalSystemId", externalSystemId);

        checkAndSaveSessionId(sessionId);
        UserSessionKey userSessionKey = getSessionKey();

        final ExternalSystemKey externalSystemKey = new ExternalSystemKey(externalSystemId);

        final Collection replicas = ServiceUtil.getScmService().listReplicas(externalSystemKey, approvedOnly,
                                                             new UserSessionKey[]{userSessionKey});
        SoapMarshaler marshaler = ReplicaServerSoapListMarshaler.getInstance();
        return (ReplicaServerSoapList)marshaler.rmiToSoap(replicas);
    }

    // replica repository
    public ReplicaRepositorySoapList getReplicaRepositoryList(String sessionId, String replicaId)
            throws NoSuchObjectFault, InvalidSessionFault, IllegalArgumentFault {
        // Here the session is checked before the id, so an invalid session is reported ahead of an
        // empty replicaId.
        checkAndSaveSessionId(sessionId);
        validateString("replicaId", replicaId);

        UserSessionKey userSessionKey = getSessionKey();
        try {
            ReplicaRepositoryList repositories = ServiceUtil.getScmService().listReplicaRepositories(new ReplicaServerKey(replicaId),
                                             new UserSessionKey[]{userSessionKey});
            SoapMarshaler marshaller = ReplicaRepositorySoapListMarshaler.getInstance();
            return (ReplicaRepositorySoapList) marshaller.rmiToSoap(repositories);

        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }

    }

    /**
     * replicate specified Repository to given Replica
     *
     * @param sessionId  the session id
     * @param repositoryId    repository id
     * @param replicaId       replica server id
     * @throws NoSuchObjectFault if any of the ids doesn't exist or are invalid
     * @throws IllegalArgumentFault if the ids are null or empty
     */
    public void replicateRepository(String sessionId, String repositoryId, String replicaId)
            throws IllegalArgumentFault, InvalidSessionFault, NoSuchObjectFault, SystemFault, PermissionDeniedFault  {
        validateString("replicaId", replicaId);
        validateString("repositoryId", repositoryId);

        try {
            checkAndSaveSessionId(sessionId);

            final RepositoryKey repositoryKey = new RepositoryKey(repositoryId);
            final ReplicaServerKey replicaKey = new ReplicaServerKey(replicaId);

            final RepositoryDO repositoryData =
                    ServiceUtil.getScmService().getRepositoryData(repositoryKey, new UserSessionKey[] {getSessionKey()} );
            // Site administrators skip the check. Other callers need Edit on the repository in its
            // own project. The lookup above also makes an unknown repository fail before
            // replication starts.
            if (!isSuperUser()) {
                checkPermission(repositoryKey, RepositoryType.CATEGORY_EDIT.EDIT,
                    repositoryData.getPath().getProjectPath());
            }
            ServiceUtil.getScmService().replicateRepository(repositoryKey,
                                  Arrays.asList(replicaKey), new UserSessionKey[]{getSessionKey()});
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateReplicaCommandException e) {
            throw new SystemFault(e);
        }

    }

    /**
     * Remove specified Repository from given Replica
     *
     * @param sessionId  the session id
     * @param repositoryId    repository  id
     * @param replicaId       replica server id
     * @throws IllegalArgumentFault if the ids are null or empty
     * @throws NoSuchObjectFault if any of the ids doesn't exist or are invalid
     */
    public void removeRepositoryFromReplica(String sessionId, String repositoryId, String replicaId)
            throws IllegalArgumentFault, InvalidSessionFault, NoSuchObjectFault, SystemFault, PermissionDeniedFault {
        validateString("replicaId", replicaId);
        validateString("repositoryId", repositoryId);

        try {
            checkAndSaveSessionId(sessionId);

            final RepositoryKey repositoryKey = new RepositoryKey(repositoryId);
            final ReplicaServerKey replicaKey = new ReplicaServerKey(replicaId);

            final RepositoryDO repositoryData =
                    ServiceUtil.getScmService().getRepositoryData(repositoryKey, new UserSessionKey[] {getSessionKey()} );
            // Same rule as replicateRepository: site administrators skip the check, others need
            // Edit on the repository's project.
            if (!isSuperUser()) {
                checkPermission(repositoryKey, RepositoryType.CATEGORY_EDIT.EDIT,
                    repositoryData.getPath().getProjectPath());
            }
            
            ServiceUtil.getScmService().removeRepositoryFromReplicas(
                repositoryKey, Arrays.asList(replicaKey), new UserSessionKey[]{getSessionKey()});
        } catch(NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        } catch (CouldNotCreateReplicaCommandException e) {
            throw new SystemFault(e);
        }
    }

    public String getAuthorizedKeysForUser(String sessionId, String username) 
            throws RemoteException {
        checkAndSaveSessionId(sessionId);
        // Reading another user's keys is limited to site administrators.
        if (!isSuperUser()) {
            throw new PermissionDeniedFault("You must be a site administrator to retrieve public keys of arbitrary user.");
        }
        String retv = ServiceUtil.getScmService().getAuthorizedKeys(username, new UserSessionKey[] {
            getSessionKey() });
        // A user with no stored keys gets "" rather than null.
        return nullToEmptyString(retv);
    }

    public String getAuthorizedKeys(String sessionId)
            throws RemoteException {
        checkAndSaveSessionId(sessionId);
        String retv = ServiceUtil.getScmService().getAuthorizedKeys(getUserName(), new UserSessionKey[] {
            getSessionKey() });
        return nullToEmptyString(retv);
    }

    public void setAuthorizedKeys(String sessionId, String authorizedKeys)
            throws RemoteException {
        try {
            // A null username makes the three-argument form act on the caller's own keys.
            setAuthorizedKeys(sessionId, null, authorizedKeys);
        } catch (Exception e) {
            throw new RemoteException(
                "InvalidUsernameException while trying to set authorizedKeys", e);
        }
    }

    public void setAuthorizedKeysForUser(String sessionId, String username, String authorizedKeys)
            throws RemoteException {
        try {
            setAuthorizedKeys(sessionId, username, authorizedKeys);
        } catch (Exception e) {
            throw new RemoteException(
                "InvalidUsernameException while trying to set authorizedKeys", e);
        }
    }

    /**
     * A null username targets the caller's own keys and needs no extra permission. Naming a user,
     * even the caller, requires the site-wide MANAGE_KEYS permission.
     */
    public void setAuthorizedKeys(String sessionId, String username, String authorizedKeys)
            throws InvalidSessionFault, SystemFault, PermissionDeniedFault, NoSuchObjectFault {
        checkAndSaveSessionId(sessionId);
        try {
            if (username == null) {
                username = getUserName();
            } else {
                checkSiteWidePermission(UserType.CATEGORY_EDIT.MANAGE_KEYS);
            }
            ServiceUtil.getScmService().createAuthorizedKeysFile(username, authorizedKeys, 
                new UserSessionKey[] { getSessionKey() });
        } catch (InvalidUsernameException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Maps null to "" so SOAP responses always carry a string.
     */
    private static String nullToEmptyString(String string) {
        if (string == null) {
            string = "";
        }
        return string;
    }
}
