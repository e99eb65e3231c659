/*
 * Gerrit ref event reporting a history-protection operation (delete, rewrite or permanent delete)
 * on a ref. It carries the ref, the hp ref, both SHA-1s and the acting user. The constructor is
 * private, so instances come only from Builder. The clone method copies an event whose class has
 * the same name but may come from another class loader, reading each field by reflection into a
 * new Builder and returning absent on any caught failure.
 */
package com.galroto.gerrit.events;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefEvent;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryProtectionEvent extends RefEvent {
    /**
     * Event type string handed to the RefEvent constructor for every instance.
     */
    public static final String TYPE = "history-protection";
    public static enum Operation {
        DELETE, REWRITE, PERMANENT_DELETE;
    }

    private static final Logger LOG  = LoggerFactory.getLogger(HistoryProtectionEvent.class);

    public final String project;
    public final Operation operation;
    public final String hpRef;
    public final String ref;
    public final String hpSha1;
    public final String newSha1;
    public final String username;
    public final Account.Id user;
    
    /**
     * Matching on the name rather than with instanceof lets an event from a different class loader
     * through, where a direct cast would fail, so its values are copied one field at a time.
     */
    public static Optional<HistoryProtectionEvent> clone(Event event) {
        if (!(HistoryProtectionEvent.class.getName()).equals(event.getClass().getName())) {
            return Optional.absent();
        }

        HistoryProtectionEvent.Builder builder =  new HistoryProtectionEvent.Builder();

        try {
            // The operation is converted through its name, because the other loader's enum is a
            // different type: its DELETE becomes this class's Operation.DELETE. A null operation
            // throws NullPointerException on toString, which is caught below and gives absent.
            builder.withProject(getFieldValue("project", event))
                .withOperation(Operation.valueOf(getFieldValue("operation", event).toString()))
                .withHpRef(getFieldValue("hpRef", event))
                .withRef(getFieldValue("ref",event))
                .withHpSha1(getFieldValue("hpSha1", event))
                .withNewSha1(getFieldValue("newSha1", event))
                .withUser(getFieldValue("user", event))
                .withUsername(getFieldValue("username", event));
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException
                | SecurityException | NullPointerException e) {
            LOG.error("Copying event from different class loader failed", e);
            return Optional.absent();
        }
        
        return Optional.of(builder.build());
    }

    /**
     * Reads a field declared directly on the event's runtime class (not an inherited one) by
     * reflection, then casts it to whatever type the calling with-method expects.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getFieldValue(String fieldName, Event clazz) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = clazz.getClass().getDeclaredField(fieldName);
        return (T)field.get(clazz);
    }

    private HistoryProtectionEvent(String project, Operation operation, String hpRef, String ref, 
            String hpSha1, String newSha1, Account.Id user, String username) {
        super(TYPE);        
        this.project = project;
        this.operation = operation;
        this.ref = ref;
        this.hpSha1 = hpSha1;
        this.newSha1 = newSha1;
        this.hpRef = hpRef;
        this.user = user;
        this.username = username;
    }
    /**
     * The reported ref is ref, not hpRef.
     */
    @Override
    public String getRefName() {
        return ref;
    }

    @Override
    public Project.NameKey getProjectNameKey() {
        return new Project.NameKey(project);
    }
    
    /**
     * Fields that are never set stay null in the built event, because build does no validation.
     */
    public static class Builder {
        private String project;
        private Operation operation;
        private String hpRef;
        private String ref;
        private String hpSha1;
        private String newSha1;
        private Account.Id user;
        private String username;
        private IdentifiedUser identifiedUser;
        
        public HistoryProtectionEvent build() {
            // A set identifiedUser takes precedence, and any values given through withUser or
            // withUsername are ignored.
            if (identifiedUser != null) {
                return new HistoryProtectionEvent(project, operation, hpRef, ref, hpSha1, newSha1,
                        identifiedUser.getAccountId(), identifiedUser.getUserName());
            } else {
                return new HistoryProtectionEvent(project, operation, hpRef, ref, hpSha1, newSha1,
                        user, username);
            }
        }
        
        public Builder withProject(String project) {
            this.project = project;
            return this;
        }
        
        public Builder withOperation(Operation operation) {
            this.operation = operation;
            return this;
        }
        
        public Builder withHpRef(String hpRef) {
            this.hpRef = hpRef;
            return this;
        }
        
        public Builder withRef(String ref) {
            this.ref = ref;
            return this;
        }
        
        public Builder withHpSha1(String hpSha1) {
            this.hpSha1 = hpSha1;
            return this;
        }
        
        public Builder withNewSha1(String newSha1) {
            this.newSha1 = newSha1;
            return this;
        }
        
        public Builder withIdentifiedUser(IdentifiedUser user) {
            this.identifiedUser = user;
            return this;
        }
        
        /**
         * Private, so only clone sets the account id and username directly; other callers supply
         * them through withIdentifiedUser.
         */
        private Builder withUser(Account.Id user) {
            this.user = user;
            return this;
        }
        
        private Builder withUsername(String username) {
            this.username = username;
            return this;
        }
    }
}
