/*
 * Answers each IScmAppSoap operation from results scripted through this class's prepare methods
 * rather than computing anything itself. Each prepare method hands addSimulatedResult, inherited
 * from ClientSoapMockStub, an operation name, the call's arguments packed into an Object array,
 * and the result to give back. The matching operation packs the same name and arguments and asks
 * simulateCall for an answer. That answer is then sorted: a RemoteException or RuntimeException is
 * rethrown as is, any other Exception is wrapped in a RuntimeException, null becomes a
 * StubNotFoundException, and anything else is cast to the declared return type. Operations
 * returning void accept only the marker string "void" as success, so their prepare overloads
 * register either that marker or a supplied exception.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.types.SoapFilter;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.ClientSoapMockStub;
import com.vasoftware.sf.server.types.NamedValue;

import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;

/**
 * Holds no fields of its own, so all scripted state lives in ClientSoapMockStub. The only contract
 * between a prepare method and its operation is that both pass the same operation name and the
 * same argument order. Renaming an operation string or reordering an array on one side alone
 * breaks that pairing.
 */
public class ScmAppSoapMockStub extends ClientSoapMockStub implements
        IScmAppSoap {

    /**
     * Hands the URL unchanged to the superclass; no method in this class reads it again.
     */
    public ScmAppSoapMockStub(String soapServerUrl) {
        super(soapServerUrl);
    }

    /**
     * The result is typed Object so a caller can script a RepositorySoapList, any exception, or
     * null. Null later surfaces as StubNotFoundException, and a value of another type fails the
     * cast in getRepositoryList with ClassCastException.
     */
    public void prepareGetRepositoryList(String tokenId, String projectId,
            Object result) {
        // The two-element array { tokenId, projectId } must keep the order that getRepositoryList
        // uses when it builds its own array.
        addSimulatedResult("getRepositoryList", new Object[] { tokenId,
                projectId }, result);
    }

    public RepositorySoapList getRepositoryList(String tokenId, String projectId)
            throws RemoteException {
        // Packs its arguments exactly as prepareGetRepositoryList does, so the answer scripted
        // there is what the checks below receive.
        Object result = simulateCall("getRepositoryList", new Object[] {
                tokenId, projectId });
        // The method declares only RemoteException, so scripted exceptions are split three ways.
        // RemoteException and RuntimeException can be thrown directly and are disjoint, since
        // RemoteException is a checked IOException subclass, which makes the order of the two
        // tests irrelevant.
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                // Any other checked exception cannot escape this signature and is wrapped. For
                // example, a scripted java.io.IOException arrives as a RuntimeException with
                // message "Invalid exception" whose getCause() is that IOException.
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if(result == null) {
              // A null answer becomes java.rmi.StubNotFoundException, itself a RemoteException,
              // carrying the operation name as its message. Callers that catch RemoteException
              // therefore also catch the unscripted case, and they can tell it apart only by
              // exception type or message.
              throw new StubNotFoundException("getRepositoryList");
          } 
          // Reached only for a non-null, non-exception answer; scripting an object of another
          // class makes this cast throw ClassCastException inside the caller.
          return (RepositorySoapList) result;
    }

    /**
     * Registers three arguments, with externalSystemId between tokenId and projectId, under a
     * different operation name than prepareGetRepositoryList. Scripting one of the two list
     * operations therefore does nothing for the other.
     */
    public void prepareGetRepositoryListForExternalSystem(String tokenId,
            String externalSystemId, String projectId, Object result) {
        addSimulatedResult("getRepositoryListForExternalSystem", new Object[] {
                tokenId, externalSystemId, projectId }, result);
    }

    public RepositorySoapList getRepositoryListForExternalSystem(
            String tokenId, String externalSystemId, String projectId)
            throws RemoteException {
        // Must list tokenId, externalSystemId and projectId in the same order as
        // prepareGetRepositoryListForExternalSystem, or the scripted answer is not the one
        // retrieved.
        Object result = simulateCall("getRepositoryListForExternalSystem",
                new Object[] { tokenId, externalSystemId, projectId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            // The message names this operation, so a failure in a test points to the missing
            // prepareGetRepositoryListForExternalSystem call.
            throw new StubNotFoundException("getRepositoryListForExternalSystem");
        } 
        return (RepositorySoapList) result;
    }

    /**
     * The filters array is stored as one element of the argument array, not spread into it. Three
     * slots are always registered, even when filters is null or empty.
     */
    public void prepareGetCommitList(String tokenId, String repositoryId,
            SoapFilter[] filters, Object result) {
        addSimulatedResult("getCommitList", new Object[] { tokenId,
                repositoryId, filters }, result);
    }

    public CommitSoapList getCommitList(String tokenId, String repositoryId,
            SoapFilter[] filters) throws RemoteException {
        // Rebuilds the same three-slot array as prepareGetCommitList. The filters reference sits
        // intact in the third position.
        Object result = simulateCall("getCommitList", new Object[] { tokenId,
                repositoryId, filters });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            // Fires when simulateCall answers null for this name and argument triple.
            throw new StubNotFoundException("getCommitList");
        } 
        // Expects a CommitSoapList; a scripted RepositorySoapList, for instance, fails here with
        // ClassCastException rather than at preparation time.
        return (CommitSoapList) result;
    }

    /**
     * Registers under "getCommitData". This is a separate name from "getCommitData2", so the two
     * commit lookups are scripted independently even for the same tokenId and commitId.
     */
    public void prepareGetCommitData(String tokenId, String commitId,
            Object result) {
        addSimulatedResult("getCommitData",
                new Object[] { tokenId, commitId }, result);
    }

    public CommitSoapDO getCommitData(String tokenId, String commitId)
            throws RemoteException {
        // Same two-argument layout as the prepare method: token first, commit id second.
        Object result = simulateCall("getCommitData", new Object[] { tokenId,
                commitId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getCommitData");
        } 
        // The answer must be a CommitSoapDO; a Commit2SoapDO scripted under this name is only
        // accepted if that class is assignable to CommitSoapDO.
        return (CommitSoapDO) result;
    }

    /**
     * Companion of prepareGetCommitData for the second commit data type. It shares the argument
     * layout but not the operation name.
     */
    public void prepareGetCommitData2(String tokenId, String commitId,
            Object result) {
        addSimulatedResult("getCommitData2", new Object[] { tokenId, commitId },
                result);
    }

    public Commit2SoapDO getCommitData2(String tokenId, String commitId)
            throws RemoteException {
        // Looks up "getCommitData2" only. An answer prepared through prepareGetCommitData is never
        // passed here, because the names differ.
        Object result = simulateCall("getCommitData2", new Object[] { tokenId,
                commitId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getCommitData2");
        } 
        // Casts to Commit2SoapDO, the return type the interface declares for this variant.
        return (Commit2SoapDO) result;
    }

    /**
     * Identifies the repository by external system and repository key, in that order after the
     * token. getRepositoryDataById instead uses a plain repository id under a separate name.
     */
    public void prepareGetRepositoryData(String tokenId,
            String externalSystemId, String repositoryKey, Object result) {
        addSimulatedResult("getRepositoryData", new Object[] { tokenId,
                externalSystemId, repositoryKey }, result);
    }

    public RepositorySoapDO getRepositoryData(String tokenId,
            String externalSystemId, String repositoryKey)
            throws RemoteException {
        // Argument order here must track prepareGetRepositoryData: token, external system id,
        // repository key.
        Object result = simulateCall("getRepositoryData", new Object[] {
                tokenId, externalSystemId, repositoryKey });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            // Unscripted lookups by key end here with the operation name as message.
            throw new StubNotFoundException("getRepositoryData");
        } 
        return (RepositorySoapDO) result;
    }

    /**
     * Same argument layout as prepareGetRepositoryData but registered as "getRepository2Data",
     * which returns the Repository2SoapDO form.
     */
    public void prepareGetRepository2Data(String tokenId,
            String externalSystemId, String repositoryKey, Object result) {
        addSimulatedResult("getRepository2Data", new Object[] { tokenId,
                externalSystemId, repositoryKey }, result);
    }

    public Repository2SoapDO getRepository2Data(String tokenId,
            String externalSystemId, String repositoryKey)
            throws RemoteException {
        // Passes the three lookup values in the order prepareGetRepository2Data registered them.
        Object result = simulateCall("getRepository2Data", new Object[] {
                tokenId, externalSystemId, repositoryKey });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getRepository2Data");
        } 
        // A RepositorySoapDO prepared under this name is rejected by this cast unless it is also a
        // Repository2SoapDO.
        return (Repository2SoapDO) result;
    }

    /**
     * Keyed by repository id rather than by external system and key, so a test scripting both
     * lookups must call both prepare methods.
     */
    public void prepareGetRepositoryDataById(String tokenId, String repositoryId,
            Object result) {
        addSimulatedResult("getRepositoryDataById", new Object[] { tokenId,
                repositoryId }, result);
    }

    public RepositorySoapDO getRepositoryDataById(String tokenId,
            String repositoryId) throws RemoteException {
        // Builds { tokenId, repositoryId }, mirroring prepareGetRepositoryDataById.
        Object result = simulateCall("getRepositoryDataById", new Object[] {
                tokenId, repositoryId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getRepositoryDataById");
        } 
        // Returns the scripted RepositorySoapDO as is; nothing in this class copies or validates
        // its fields.
        return (RepositorySoapDO) result;
    }

    /**
     * Pairs with getRepository2DataById. The id-based lookup of the second type needs its own
     * scripted answer.
     */
    public void prepareGetRepository2DataById(String tokenId, String repositoryId,
            Object result) {
        addSimulatedResult("getRepository2DataById", new Object[] { tokenId,
                repositoryId }, result);
    }

    public Repository2SoapDO getRepository2DataById(String tokenId,
            String repositoryId) throws RemoteException {
        // Uses the operation name "getRepository2DataById", which differs from every other lookup
        // name above.
        Object result = simulateCall("getRepository2DataById", new Object[] {
                tokenId, repositoryId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getRepository2DataById");
        } 
        // Cast target matches the method's declared Repository2SoapDO return type.
        return (Repository2SoapDO) result;
    }

    /**
     * For a void operation, success is scripted with the marker string "void" rather than a return
     * value. This overload is the one to use when setRepositoryData should simply return.
     */
    public void prepareSetRepositoryData(String tokenId, Repository2SoapDO repo) {
        addSimulatedResult("setRepositoryData", new Object[] { tokenId, repo },
                "void");
    }

    /**
     * Registers the given exception as the answer. Passing null registers a null answer, which
     * setRepositoryData turns into StubNotFoundException instead of returning normally.
     */
    public void prepareSetRepositoryData(String tokenId, Repository2SoapDO repo,
            Exception exception) {
        addSimulatedResult("setRepositoryData", new Object[] { tokenId, repo },
                exception);
    }

    public void setRepositoryData(String tokenId, Repository2SoapDO repo)
            throws RemoteException {
        // The repo object itself is the second argument element, so the same Repository2SoapDO
        // instance given to the prepare method is what gets passed to simulateCall here.
        Object result = simulateCall("setRepositoryData", new Object[] { tokenId,
                repo });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            // Null and every non-"void" answer raise the same exception, so a void operation
            // completes only when the exact marker was scripted.
            throw new StubNotFoundException("setRepositoryData");
        } else if (!"void".equals(result)) {
            // For example, scripting Boolean.TRUE or "VOID" through an Object-accepting path lands
            // here, because String.equals is case-sensitive and type-strict.
            throw new StubNotFoundException("setRepositoryData");
        }
    }

    /**
     * Result may be a ReplicaDataSoapDO, an exception to rethrow, or null to force
     * StubNotFoundException.
     */
    public void prepareGetReplicaData(String tokenId, String replicaId, Object result) {
        addSimulatedResult("getReplicaData", new Object[] { tokenId, replicaId }, result);
    }

    public ReplicaDataSoapDO getReplicaData(String tokenId, String replicaId) throws RemoteException {
        // Argument array { tokenId, replicaId } matches the prepare method's layout.
        Object result = simulateCall("getReplicaData", new Object[] { tokenId, replicaId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getReplicaData");
        }
        // Any non-exception, non-null answer is trusted to be a ReplicaDataSoapDO; otherwise the
        // cast throws.
        return (ReplicaDataSoapDO) result;
    }

    /**
     * Scripts a normal return for setReplicaData by registering the "void" marker.
     */
    public void prepareSetReplicaData(String tokenId, ReplicaDataSoapDO replica) {
        addSimulatedResult("setReplicaData", new Object[] { tokenId, replica }, "void");
    }

    /**
     * Scripts setReplicaData to fail. A RemoteException or RuntimeException is rethrown unchanged,
     * and other checked exceptions arrive wrapped as "Invalid exception".
     */
    public void prepareSetReplicaData(String tokenId, ReplicaDataSoapDO replica,
            Exception exception) {
        addSimulatedResult("setReplicaData", new Object[] { tokenId, replica }, exception);
    }

    public void setReplicaData(String tokenId, ReplicaDataSoapDO replica) throws RemoteException {
        // The replica object is passed as the second element, as in both prepare overloads.
        Object result = simulateCall("setReplicaData", new Object[] { tokenId, replica });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("setReplicaData");
        } else if (!"void".equals(result)) {
            // Rejects any answer other than the "void" marker, keeping the same failure type as
            // the unscripted case.
            throw new StubNotFoundException("setReplicaData");
        }
    }

    /**
     * The result is the checkout command string, scripted verbatim together with the repository
     * and replica ids.
     */
    public void prepareGetSCMCheckoutCommand(String tokenId, String repositoryId,
            String replicaId, Object result) {
        addSimulatedResult("getSCMCheckoutCommand", new Object[] { tokenId,
                repositoryId, replicaId }, result);
    }

    public String getSCMCheckoutCommand(String tokenId, String repositoryId,
            String replicaId) throws RemoteException {
        // Three-element array in the order token, repository id, replica id.
        Object result = simulateCall("getSCMCheckoutCommand", new Object[] {
                tokenId, repositoryId, replicaId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getSCMCheckoutCommand");
        } 
        // Returns the scripted string unchanged. Even the marker "void", if scripted here, comes
        // back as the literal text "void" because only void operations treat it specially.
        return (String) result;
    }

    /**
     * Registers the plural form under its own name with just token and repository id, so scripting
     * getSCMCheckoutCommand does not cover it.
     */
    public void prepareGetSCMCheckoutCommands(String tokenId,
            String repositoryId, Object result) {
        addSimulatedResult("getSCMCheckoutCommands", new Object[] { tokenId,
                repositoryId }, result);
    }

    public CheckoutCommandSoapList getSCMCheckoutCommands(String tokenId,
            String repositoryId) throws RemoteException {
        // Two-argument lookup; a replica id is not part of this call.
        Object result = simulateCall("getSCMCheckoutCommands", new Object[] {
                tokenId, repositoryId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if(result == null) {
          throw new StubNotFoundException("getSCMCheckoutCommands");
        } 
        // Expects a CheckoutCommandSoapList; a single command String scripted here would fail this
        // cast.
        return (CheckoutCommandSoapList) result;
    }

    /**
     * The third argument is the SCM user login, not a replica id, even though the operation name
     * mentions a replica.
     */
    public void prepareGetSCMCheckoutCommandsForReplica(String tokenId,
            String repositoryId, String scmUserLogin, Object result) {
        addSimulatedResult("getSCMCheckoutCommandsForReplica", new Object[] {
                tokenId, repositoryId, scmUserLogin }, result);
    }

    public CheckoutCommandSoapList getSCMCheckoutCommandsForReplica(
            String tokenId, String repositoryId, String scmUserLogin)
            throws RemoteException {
        // Keeps the order token, repository id, user login from the prepare method.
        Object result = simulateCall("getSCMCheckoutCommandsForReplica",
                new Object[] { tokenId, repositoryId, scmUserLogin });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getSCMCheckoutCommandsForReplica");
        } 
        // Shares its return type with getSCMCheckoutCommands, but each is scripted under its own
        // name.
        return (CheckoutCommandSoapList) result;
    }

    /**
     * The two boolean flags are autoboxed to Boolean inside the nine-element argument array, so
     * the call must pass the same true or false values to line up with this registration.
     */
    public void prepareCreateRepository(String tokenId, String projectId,
            String externalSystemId, String repositoryKey, String title,
            String description, boolean useID, boolean hideMonitoringDetails, String branch, Object result) {
        addSimulatedResult("createRepository", new Object[] { tokenId,
                projectId, externalSystemId, repositoryKey, title, description,
                useID, hideMonitoringDetails, branch }, result);
    }

    public RepositorySoapDO createRepository(String tokenId, String projectId,
            String externalSystemId, String repositoryKey, String title,
            String description, boolean useID, boolean hideMonitoringDetails, String branch)
            throws RemoteException {
        // Every one of the nine arguments, including both flags and the branch, is part of the
        // array, so a call differing in any single field is sent with a different argument array
        // than the one prepared.
        Object result = simulateCall("createRepository", new Object[] { tokenId,
                projectId, externalSystemId, repositoryKey, title, description,
                useID, hideMonitoringDetails, branch });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("createRepository");
        } 
        // The created repository is whatever RepositorySoapDO was scripted; no ids are generated
        // here.
        return (RepositorySoapDO) result;
    }

    /**
     * Like prepareCreateRepository with the parameter array appended as a tenth element,
     * registered under "createRepository2".
     */
    public void prepareCreateRepository2(String tokenId, String projectId,
            String externalSystemId, String repositoryKey, String title,
            String description, boolean useID, boolean hideMonitoringDetails, String branch, RepositoryParameter2SoapDO[] parameters, Object result) {
        addSimulatedResult("createRepository2", new Object[] { tokenId,
                projectId, externalSystemId, repositoryKey, title, description,
                useID, hideMonitoringDetails, branch, parameters }, result);
    }

    public Repository2SoapDO createRepository2(String tokenId, String projectId,
            String externalSystemId, String repositoryKey, String title,
            String description, boolean useID, boolean hideMonitoringDetails, String branch,
            RepositoryParameter2SoapDO[] createParameters)
            throws RemoteException {
        // The createParameters array occupies the same last slot that the prepare method filled
        // with its parameters argument.
        Object result = simulateCall("createRepository2", new Object[] { tokenId,
                projectId, externalSystemId, repositoryKey, title, description,
                useID, hideMonitoringDetails, branch, createParameters });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("createRepository2");
        } 
        // Returns the scripted Repository2SoapDO; a RepositorySoapDO prepared for createRepository
        // is never seen here because the names differ.
        return (Repository2SoapDO) result;
    }

    /**
     * Scripts a successful delete by registering the "void" marker for this repository id.
     */
    public void prepareDeleteRepository(String tokenId, String repositoryId) {
        addSimulatedResult("deleteRepository", new Object[] { tokenId,
                repositoryId }, "void");
    }

    /**
     * Scripts the delete to throw; a null exception leaves a null answer, which the delete reports
     * as StubNotFoundException.
     */
    public void prepareDeleteRepository(String tokenId, String repositoryId,
            Exception exception) {
        addSimulatedResult("deleteRepository", new Object[] { tokenId,
                repositoryId }, exception);
    }

    public void deleteRepository(String tokenId, String repositoryId)
            throws RemoteException {
        // Passes { tokenId, repositoryId } in the order both prepare overloads use.
        Object result = simulateCall("deleteRepository",
                new Object[] { tokenId, repositoryId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("deleteRepository");
        } else if (!"void".equals(result)) {
            // A delete scripted through any path other than the two prepare overloads must still
            // carry exactly "void" to succeed.
            throw new StubNotFoundException("deleteRepository");
        }
    }

    /**
     * Registers the repository that the move should return; the destination project id is part of
     * the argument array.
     */
    public void prepareMoveRepository(String tokenId, String repositoryId,
            String destProjectId, Object result) {
        addSimulatedResult("moveRepository", new Object[] { tokenId,
                repositoryId, destProjectId }, result);
    }

    public RepositorySoapDO moveRepository(String tokenId, String repositoryId,
            String destProjectId) throws RemoteException {
        // Token, repository id and destination project id, in that order.
        Object result = simulateCall("moveRepository", new Object[] { tokenId,
                repositoryId, destProjectId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("moveRepository");
        } 
        // Returns the scripted object without checking that it refers to the destination project.
        return (RepositorySoapDO) result;
    }

    /**
     * Only the token is registered, so each token value needs its own scripted adapter list.
     */
    public void prepareGetScmAdapterNames(String tokenId, Object result) {
        addSimulatedResult("getScmAdapterNames",
                new Object[] { tokenId }, result);
    }

    public String[] getScmAdapterNames(String tokenId) throws RemoteException {
        // Single-element argument array matching prepareGetScmAdapterNames.
        Object result = simulateCall("getScmAdapterNames", new Object[] { tokenId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getScmAdapterNames");
        } 
        // The cast needs a real String[]; an Object[] holding strings, or a List, throws
        // ClassCastException here.
        return (String[]) result;
    }

    /**
     * The adapter name is the second argument; the scripted result is expected to be a
     * SoapNamedValues.
     */
    public void prepareGetScmAdapterParameterNamesWithType(String tokenId,
            String adapter, Object result) {
        addSimulatedResult("getScmAdapterParameterNamesWithType", new Object[] {
                tokenId, adapter }, result);
    }

    public SoapNamedValues getScmAdapterParameterNamesWithType(String tokenId,
            String adapter) throws RemoteException {
        // Keeps the token-then-adapter order of the prepare method.
        Object result = simulateCall("getScmAdapterParameterNamesWithType", new Object[] {
                tokenId, adapter });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getScmAdapterParameterNamesWithType");
        } 
        // Returns the scripted SoapNamedValues as given.
        return (SoapNamedValues) result;
    }

    /**
     * Five arguments are registered, ending with the SoapNamedValues of adapter settings. The
     * scripted result is the new external system's id as a String.
     */
    public void prepareAddExternalSystem(String tokenId, String adapter,
            String adapterTypeName, String adapterTypeDescription,
            SoapNamedValues adapterValues, Object result) {
        addSimulatedResult("addExternalSystem", new Object[] { tokenId,
                adapter, adapterTypeName, adapterTypeDescription, adapterValues },
                result);
    }

    public String addExternalSystem(String tokenId, String adapter,
            String adapterTypeName, String adapterTypeDescription,
            SoapNamedValues adapterValues) throws RemoteException {
        // The same five values, in the same order, reach simulateCall.
        Object result = simulateCall("addExternalSystem", new Object[] { tokenId,
                adapter, adapterTypeName, adapterTypeDescription, adapterValues });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("addExternalSystem");
        } 
        // Any non-String answer, for example an ExternalSystemSoapDO, fails this cast.
        return (String) result;
    }

    /**
     * Scripts the lookup of one external system by id.
     */
    public void prepareGetExternalSystem(String tokenId, String externalSystemId,
            Object result) {
        addSimulatedResult("getExternalSystem",
                new Object[] { tokenId, externalSystemId }, result);
    }

    public ExternalSystemSoapDO getExternalSystem(String tokenId,
            String externalSystemId) throws RemoteException {
        // Two-element array of token and external system id.
        Object result = simulateCall("getExternalSystem", new Object[] { tokenId,
                externalSystemId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getExternalSystem");
        } 
        // The answer must be an ExternalSystemSoapDO.
        return (ExternalSystemSoapDO) result;
    }

    /**
     * Keyed only by token, like prepareGetScmAdapterNames.
     */
    public void prepareGetExternalSystemList(String tokenId, Object result) {
        addSimulatedResult("getExternalSystemList", new Object[] { tokenId },
                result);
    }

    public ExternalSystemSoapList getExternalSystemList(String tokenId)
            throws RemoteException {
        // One-element array holding the token.
        Object result = simulateCall("getExternalSystemList", new Object[] {
                tokenId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getExternalSystemList");
        } 
        // Expects an ExternalSystemSoapList.
        return (ExternalSystemSoapList) result;
    }

    /**
     * Registers the "void" marker so setExternalSystemData returns normally for this systemData
     * object.
     */
    public void prepareSetExternalSystemData(String tokenId,
            ExternalSystemSoapDO systemData) {
        addSimulatedResult("setExternalSystemData", new Object[] { tokenId,
                systemData }, "void");
    }

    /**
     * Registers an exception for setExternalSystemData with the same token and data arguments.
     */
    public void prepareSetExternalSystemData(String tokenId,
            ExternalSystemSoapDO systemData, Exception exception) {
        addSimulatedResult("setExternalSystemData", new Object[] { tokenId,
                systemData }, exception);
    }

    public void setExternalSystemData(String tokenId,
            ExternalSystemSoapDO systemData) throws RemoteException {
        // The systemData object is passed through as the second element, exactly as both prepare
        // overloads stored it.
        Object result = simulateCall("setExternalSystemData", new Object[] {
                tokenId, systemData });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("setExternalSystemData");
        } else if (!"void".equals(result)) {
            // Only the "void" marker lets this update complete without an exception.
            throw new StubNotFoundException("setExternalSystemData");
        }
    }

    /**
     * Unlike the other operations, no token is registered: the NamedValue array comes first,
     * followed by the type name and description.
     */
    public void prepareIsAdapterTypeValid(NamedValue[] parameters,
            String adapterTypeName, String adapterTypeDescription,
            Object result) {
        addSimulatedResult("isAdapterTypeValid", new Object[] { parameters,
                adapterTypeName, adapterTypeDescription }, result);
    }

    public boolean isAdapterTypeValid(NamedValue[] parameters,
            String adapterTypeName, String adapterTypeDescription)
            throws RemoteException {
        // Builds the same token-free three-element array as prepareIsAdapterTypeValid.
        Object result = simulateCall("isAdapterTypeValid", new Object[] {
                parameters, adapterTypeName, adapterTypeDescription });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          // Checking null here first means the unboxing below never meets a null answer.
          throw new StubNotFoundException("isAdapterTypeValid");
        } 
        // The answer must be a Boolean. For example, Boolean.FALSE yields false, while the String
        // "true" throws ClassCastException instead of being parsed.
        return ((Boolean) result).booleanValue();
    }

    /**
     * Four arguments, including the commit type; the result is the commit id String to return.
     */
    public void prepareGetCommitId(String tokenId, String changeset,
            String scmPath, String commitType, Object result) {
        addSimulatedResult("getCommitId", new Object[] { tokenId,
                changeset, scmPath, commitType }, result);
    }

    public String getCommitId(String tokenId, String changeset, String scmPath,
            String commitType) throws RemoteException {
        // Changeset, SCM path and commit type follow the token in the order the prepare method
        // used.
        Object result = simulateCall("getCommitId", new Object[] { tokenId,
                changeset, scmPath, commitType });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getCommitId");
        } 
        // Returns the scripted id text unchanged.
        return (String) result;
    }

    /**
     * Token-only registration under "getReplicableScmExternalSystemList"; the variant with an
     * adapter type uses another name.
     */
    public void prepareGetReplicableScmExternalSystemList(String tokenId, Object result) {
        addSimulatedResult("getReplicableScmExternalSystemList", new Object[] { tokenId }, result);
    }

    public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList(String tokenId) throws RemoteException {
        // One-element argument array matching the prepare method.
        Object result = simulateCall("getReplicableScmExternalSystemList", new Object[] { tokenId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getReplicableScmExternalSystemList");
        }
        // Expects a ReplicableScmExternalSystemSoapList.
        return (ReplicableScmExternalSystemSoapList) result;
    }

    /**
     * Separate name from the token-only list, with the adapter type as the second argument.
     */
    public void prepareGetReplicableScmExternalSystemList2(String tokenId, String adapterType, Object result) {
        addSimulatedResult("getReplicableScmExternalSystemList2", new Object[] { tokenId, adapterType }, result);
    }

    public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList2(String tokenId, String adapterType) throws RemoteException {
        // Token and adapter type, in the prepare method's order.
        Object result = simulateCall("getReplicableScmExternalSystemList2", new Object[] { tokenId, adapterType });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("getReplicableScmExternalSystemList2");
        }
        // Shares its return type with the token-only variant but reads its own scripted answer.
        return (ReplicableScmExternalSystemSoapList) result;
    }

    /**
     * Scripts the repositories replicated to one replica, keyed by token and replica id.
     */
    public void prepareGetReplicatedRepositoryList(String tokenId, String replicaId, Object result) {
        addSimulatedResult("getReplicatedRepositoryList", new Object[] { tokenId, replicaId }, result);
    }

    public ReplicatedRepositorySoapList getReplicatedRepositoryList(String tokenId, String replicaId) throws RemoteException {
        // Two-element array, token then replica id.
        Object result = simulateCall("getReplicatedRepositoryList", new Object[] { tokenId, replicaId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if(result == null) {
            throw new StubNotFoundException("getReplicatedRepositoryList");
          } 
          // Expects a ReplicatedRepositorySoapList.
          return (ReplicatedRepositorySoapList) result;
    }

    /**
     * The boolean flag is autoboxed, so a list scripted for true does not serve a call made with
     * false.
     */
    public void prepareGetReplicaListForExternalSystem(String tokenId, String externalSystemId, boolean hasRepositories, Object result) {
        addSimulatedResult("getReplicaListForExternalSystem", new Object[] { tokenId, externalSystemId, hasRepositories }, result);
    }

    public ReplicaServerSoapList getReplicaListForExternalSystem(String tokenId, String externalSystemId, boolean hasRepositories) throws RemoteException {
        // Passes the flag as the third element, boxed the same way as in the prepare method.
        Object result = simulateCall("getReplicaListForExternalSystem", new Object[] { tokenId, externalSystemId, hasRepositories });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if(result == null) {
          throw new StubNotFoundException("getReplicaListForExternalSystem");
        }
        // Expects a ReplicaServerSoapList.
        return (ReplicaServerSoapList) result;
    }

    /**
     * Shares the token and replica id layout with prepareGetReplicatedRepositoryList but uses its
     * own name and a different result type.
     */
    public void prepareGetReplicaRepositoryList(String tokenId, String replicaId, Object result) {
        addSimulatedResult("getReplicaRepositoryList", new Object[] { tokenId, replicaId }, result);
    }

    public ReplicaRepositorySoapList getReplicaRepositoryList(String tokenId, String replicaId) throws RemoteException {
        // Looks up "getReplicaRepositoryList" with token and replica id.
        Object result = simulateCall("getReplicaRepositoryList", new Object[] { tokenId, replicaId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
            }
        } else if (result == null) {
          throw new StubNotFoundException("getReplicaRepositoryList");
        }
        // Expects a ReplicaRepositorySoapList; a ReplicatedRepositorySoapList scripted here would
        // fail the cast unless the types are related.
        return (ReplicaRepositorySoapList) result;
    }

    /**
     * Scripts successful replication of one repository to one replica with the "void" marker.
     */
    public void prepareReplicateRepository(String tokenId,
            String repositoryId, String replicaId) {
        addSimulatedResult("replicateRepository", new Object[]  { tokenId,
                repositoryId, replicaId }, "void");
    }

    /**
     * Scripts replication to fail with the given exception.
     */
    public void prepareReplicateRepository(String tokenId,
            String repositoryId, String replicaId, Exception exception) {
        addSimulatedResult("replicateRepository", new Object[] { tokenId,
                repositoryId, replicaId }, exception);
    }

    public void replicateRepository(String tokenId, String repositoryId, String replicaId)
            throws RemoteException {
        // Token, repository id and replica id, in the order both prepare overloads stored them.
        Object result = simulateCall("replicateRepository",
                new Object[] { tokenId, repositoryId, replicaId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception",
                        (Exception) result);
            }
        } else if (result == null) {
            throw new StubNotFoundException("replicateRepository");
        } else if (!"void".equals(result)) {
            // Anything other than the "void" marker, such as a scripted ReplicaDataSoapDO, is
            // treated like an unscripted call.
            throw new StubNotFoundException("replicateRepository");
        }
    }

    /**
     * The reverse of prepareReplicateRepository: same three arguments, different operation name.
     */
    public void prepareRemoveRepositoryFromReplica(String tokenId, String repositoryId, String replicaId) {
        addSimulatedResult("removeRepositoryFromReplica", new Object[] { tokenId, repositoryId, replicaId }, "void");
    }

    /**
     * Scripts removal from a replica to throw the given exception.
     */
    public void prepareRemoveRepositoryFromReplica(String tokenId, String repositoryId, String replicaId, Exception exception) {
        addSimulatedResult("removeRepositoryFromReplica", new Object[] { tokenId, repositoryId, replicaId }, exception);
    }

    public void removeRepositoryFromReplica(String tokenId, String repositoryId, String replicaId) throws RemoteException {
        // Three-element argument array mirroring the prepare overloads.
        Object result = simulateCall("removeRepositoryFromReplica", new Object[] { tokenId, repositoryId, replicaId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
            throw new StubNotFoundException("removeRepositoryFromReplica");
        } else if (!"void".equals(result)) {
          // Only the exact "void" marker lets the removal return.
          throw new StubNotFoundException("removeRepositoryFromReplica");
      }
    }

    /**
     * Scripts the key text returned for one SCM user login.
     */
    public void prepareGetAuthorizedKeysForUser(String tokenId, String scmUserLogin, Object result) {
        addSimulatedResult("getAuthorizedKeysForUser", new Object[] { tokenId, scmUserLogin }, result);        
    }

    public String getAuthorizedKeysForUser(String tokenId, String scmUserLogin) throws RemoteException {
        // Token and user login, in the prepare method's order.
        Object result = simulateCall("getAuthorizedKeysForUser", new Object[] { tokenId, scmUserLogin });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
          throw new StubNotFoundException("getAuthorizedKeysForUser");
        }
        // Returns the scripted keys String as is.
        return (String) result;
    }

    /**
     * Token-only counterpart of prepareGetAuthorizedKeysForUser, registered under its own name.
     */
    public void prepareGetAuthorizedKeys(String tokenId, Object result) {
        addSimulatedResult("getAuthorizedKeys", new Object[] { tokenId }, result);        
    }

    public String getAuthorizedKeys(String tokenId) throws RemoteException {
        // Single-element argument array holding the token.
        Object result = simulateCall("getAuthorizedKeys", new Object[] { tokenId });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
          throw new StubNotFoundException("getAuthorizedKeys");
        }
        // A null answer never reaches here; callers always get either a String or an exception.
        return (String) result;
    }

    /**
     * Registers success for the two-argument setAuthorizedKeys. The three-argument overload uses
     * the same operation name but a three-element array, so the two are told apart only by
     * argument count and values.
     */
    public void prepareSetAuthorizedKeys(String tokenId, String keys) {
        addSimulatedResult("setAuthorizedKeys", new Object[] { tokenId, keys }, "void");        
    }

    /**
     * Scripts the two-argument setAuthorizedKeys to throw.
     */
    public void prepareSetAuthorizedKeys(String tokenId, String keys, Exception exception) {
        addSimulatedResult("setAuthorizedKeys", new Object[] { tokenId, keys }, exception);        
    }

    public void setAuthorizedKeys(String tokenId, String keys) throws RemoteException {
        // Two-element array, so it pairs with the two-argument prepare overloads and not the
        // host-or-repository variants.
        Object result = simulateCall("setAuthorizedKeys", new Object[] { tokenId, keys });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
            throw new StubNotFoundException("setAuthorizedKeys");
        } else if (!"void".equals(result)) {
          // The same "void" rule as the other void operations.
          throw new StubNotFoundException("setAuthorizedKeys");
      }
    }

    /**
     * Scripts success for storing keys for one user login.
     */
    public void prepareSetAuthorizedKeysForUser(String tokenId, String scmUserLogin, String keys) {
        addSimulatedResult("setAuthorizedKeysForUser", new Object[] { tokenId, scmUserLogin, keys }, "void");        
    }

    /**
     * Scripts the per-user key update to throw the given exception.
     */
    public void prepareSetAuthorizedKeysForUser(String tokenId, String scmUserLogin,
            String keys, Exception exception) {
        addSimulatedResult("setAuthorizedKeysForUser", new Object[] { tokenId, scmUserLogin, keys }, exception);        
    }

    public void setAuthorizedKeysForUser(String tokenId, String scmUserLogin, String keys) throws RemoteException {
        // Token, user login and keys, in the order the prepare overloads registered them.
        Object result = simulateCall("setAuthorizedKeysForUser", new Object[] { tokenId, scmUserLogin, keys });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
            throw new StubNotFoundException("setAuthorizedKeysForUser");
        } else if (!"void".equals(result)) {
          // A null or non-marker answer both end here.
          throw new StubNotFoundException("setAuthorizedKeysForUser");
      }
    }

    /**
     * Shares the operation name "setAuthorizedKeys" with the two-argument form. The extra
     * hostOrRepoId in the middle makes this a three-element registration.
     */
    public void prepareSetAuthorizedKeys(String tokenId, String hostOrRepoId,
            String keys) {
        addSimulatedResult("setAuthorizedKeys", new Object[] { tokenId, hostOrRepoId, keys }, "void");        
    }

    /**
     * Exception-scripting counterpart for the three-argument setAuthorizedKeys.
     */
    public void prepareSetAuthorizedKeys(String tokenId, String hostOrRepoId, String keys, Exception exception) {
        addSimulatedResult("setAuthorizedKeys", new Object[] { tokenId, hostOrRepoId, keys }, exception);        
    }

    public void setAuthorizedKeys(String tokenId, String hostOrRepoId, String keys) throws RemoteException {
        // The array order token, hostOrRepoId, keys must match these three-argument prepare
        // overloads. A two-argument preparation does not supply this call.
        Object result = simulateCall("setAuthorizedKeys", new Object[] { tokenId, hostOrRepoId, keys });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
            throw new StubNotFoundException("setAuthorizedKeys");
        } else if (!"void".equals(result)) {
            // Same marker check as the two-argument overload; the operation name in the message
            // does not reveal which overload failed.
            throw new StubNotFoundException("setAuthorizedKeys");
        }
    }

    /**
     * Even this string helper is scripted: the result to return is registered against the input
     * string, with a null input stored as a null array element.
     */
    public void prepareNullToEmptyString(String string, Object result) {
        addSimulatedResult("nullToEmptyString", new Object[] { string }, result);
    }

    public String nullToEmptyString(String string) throws RemoteException {
        // The returned value comes entirely from the scripted answer; nothing here converts null
        // to an empty string itself.
        Object result = simulateCall("nullToEmptyString", new Object[] { string });
        if (result instanceof Exception) {
            if (result instanceof RemoteException) {
                throw (RemoteException) result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            } else {
                throw new RuntimeException("Invalid exception", (Exception) result);
        }
        } else if (result == null) {
            // A null answer cannot be returned as a null String; it always becomes
            // StubNotFoundException, so an empty result must be scripted explicitly as "".
            throw new StubNotFoundException("nullToEmptyString");
        } 
        return (String) result;
    }
}
