/*
 * Registers this Gerrit slave with TeamForge as a replica of the configured master external system
 * or, when a replica id is already configured, refreshes the hostname-dependent data TeamForge
 * stores for it. delayledRegister puts register on the shared scheduler 30 seconds later. With no
 * stored id, doRegister asks the private API for a new replica and writes the returned id into
 * gerrit.config through ReplicationSlaveConfig, so later calls take the update path. Only the
 * update path also schedules the one-shot project removal. Fatal conditions are passed to
 * GerritKiller.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.replication.slave.schedulers.ProjectsRemovePeriodicScheduler;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register Gerrit slave to the TeamForge as a TeamForge external system replica managed by Gerrit plugin.
 *
 */
class ReplicaRegistrator {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicaRegistrator.class);

    private final ScmSoap scmSoap;
    private final PrivateApi privateApi;
    private final GerritKiller gerritKiller;
    private final ReplicationSlaveConfig slaveCfg;
    private final ScheduledExecutorService scheduler;
    private final ProjectsRemovePeriodicScheduler periodicRemover;
    private final String teamForgeUrl;

    @Inject
    ReplicaRegistrator(ScmSoap scmSoap, PrivateApi privateApi, GerritKiller gerritKiller,
            ReplicationSlaveConfig slaveCfg, ScheduledExecutorService scheduler,
            ProjectsRemovePeriodicScheduler periodicRemover, @TeamForgeUrl String teamForgeUrl) {
        this.scmSoap = scmSoap;
        this.privateApi = privateApi;
        this.gerritKiller = gerritKiller;
        this.slaveCfg = slaveCfg;
        this.scheduler = scheduler;
        this.periodicRemover = periodicRemover;
        this.teamForgeUrl = teamForgeUrl;
    }

    /**
     * Runs register on the injected scheduler rather than on the caller's thread; the returned
     * future is not kept, so an exception from register does not reach the caller.
     */
    public void delayledRegister() {
        this.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                ReplicaRegistrator.this.register();
            }
        }, 30, TimeUnit.SECONDS);
    }

    void register() {
        String replicaId = slaveCfg.getReplicaId();
        // A non-empty stored id means registration already happened; null and empty both fall
        // through to a fresh registration.
        if (!Strings.isNullOrEmpty(replicaId)) {
            ReplicaDataSoapDO replicaData = returnExistingReplicaDataOrFail(replicaId);
            if (replicaData != null) {
                updateReplicaData(replicaData);
            }
            // Reached even when the replica data could not be fetched, but never after a fresh
            // registration in doRegister.
            periodicRemover.scheduleOnce();
            return;
        }
        doRegister();
    }

    /**
     * Returns the TeamForge replica data, or null when the response has no payload; a response
     * flagged as missing is first handed to GerritKiller with the configured id.
     */
    private ReplicaDataSoapDO returnExistingReplicaDataOrFail(String replicaId) {
        Response<ReplicaDataSoapDO> replicaData = scmSoap.getReplicaData(replicaId);
        if (replicaData.isMissing()) {
            gerritKiller.execute(String.format("Preconfigured replica: %s does not exist in TeamForge", replicaId), replicaData);
        }
        if (!replicaData.payload().isPresent()) {
            Response.logError(LOG, replicaData, "Cannot fetch data of replica {} from TeamForge.", replicaId);
            return null;
        }
        return replicaData.payload().get();
    }

    private void updateReplicaData(ReplicaDataSoapDO replicaData) {
        // Overwrite TeamForge side information with actual state.
        String old = replicaData.getHostname();
        String current = slaveCfg.getHostname();
        // When the configured hostname still matches, nothing is sent to TeamForge; Objects.equals
        // also treats two null hostnames as equal.
        if (!Objects.equals(old, current)) {
            LOG.info("Mirror hostname was modified from '{}' to '{}'", old, current);
            replicaData.setHostname(current);
            // update label and description only if they where not modified from default values
            String oldDescription = ReplicationSlaveConfig.formatDescription(old, teamForgeUrl,
                    slaveCfg.getMasterExternalSystemId());
            // The default description is rebuilt from the old hostname and compared
            // case-insensitively; for a host changed from h1 to h2, a description still reading
            // "Replica server h1 managed by ..." is replaced, while an edited one is kept.
            if (oldDescription.equalsIgnoreCase(replicaData.getDescription())) {
                replicaData.setDescription(slaveCfg.getDescription());
            }
            // The default title is the hostname itself, because getName returns it, so a title
            // equal to the old hostname counts as unedited and becomes the new name.
            if (Objects.equals(old, replicaData.getTitle())) {
                replicaData.setTitle(slaveCfg.getName());
            }

            Response<Void> response = scmSoap.setReplicaData(replicaData);
            // Only an exception in the response is logged; nothing local changes, so a later
            // register call sees the same mismatch and sends the update again.
            if (response.exception().isPresent()) {
                Response.logError(LOG, response, String.format("Replica hostname was modified from '%s' to '%s' however update to TeamForge failed.",
                        old, current));
            }
        }
    }

    private void doRegister() {
        // Every field comes from ReplicationSlaveConfig; getMasterExternalSystemId and getPort
        // report to GerritKiller when the external system id or the SSH listener is missing.
        Response<String> replicaResp = privateApi.addExternalSystemReplica(
                slaveCfg.getMasterExternalSystemId(), slaveCfg.getName(), slaveCfg.getDescription(), slaveCfg.getComment(),
                slaveCfg.getHostname(), slaveCfg.getConsolePort(), slaveCfg.getPort(), slaveCfg.getUseSsl(),
                slaveCfg.getViewerContextPath());
        if (!replicaResp.payload().isPresent()) {
            gerritKiller.execute("Cannot register replica", replicaResp);
        }
        // Persisting the id into gerrit.config is what makes the next register call update this
        // replica instead of creating another one.
        slaveCfg.setReplicaId(replicaResp.payload().get());
    }}
