/*
 * A change event recording a history-protection operation on a ref. It is built through a builder
 * that takes either an identified user or a raw account id and username. clone turns an event of
 * the same class name, possibly loaded by another class loader, into an instance of this loader's
 * type by reading its fields reflectively. Any failed field read is logged and yields an absent
 * result.
 */
package com.galroto.gerrit.events;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.events.ChangeEvent;
import com.google.gerrit.server.events.Event;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryProtectionEvent extends ChangeEvent {

    private static final Logger LOG = LoggerFactory.getLogger(HistoryProtectionEvent.class);

    /**
     * clone reads these fields by these exact names, so renaming one breaks clone.
     */
    public final String project;
    public final Operation operation;
    public final String hpRef;
    public final String ref;
    public final String hpSha1;
    public final String newSha1;
    public final String username;
    public final Account.Id user;

    public static class Builder {
        private String project;
        private Operation operation;
        private String hpRef;
        private String ref;
        private String hpSha1;
        private String newSha1;
        private Account.Id user;
        private String username;
        /**
         * When set, this user takes precedence over user and username at build time.
         */
        private IdentifiedUser identifiedUser;

        public HistoryProtectionEvent build() {
            if(identifiedUser != null) {
                return new HistoryProtectionEvent(project, operation, hpRef, ref, hpSha1, newSha1, identifiedUser.getAccountId(), identifiedUser.getUserName());
            } else {
                return new HistoryProtectionEvent(project, operation, hpRef, ref, hpSha1, newSha1, user, username);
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
         * Private, so only the enclosing class, through clone, can set the raw id and name; other
         * callers supply the user through withIdentifiedUser.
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

    public enum Operation {
        DELETE,
        REWRITE,
        PERMANENT_DELETE
    }

    public static final String TYPE = "history-protection";

    public static Optional<HistoryProtectionEvent> clone(Event event) {
        // Compares names rather than classes, so the same class from another class loader still
        // passes; any other event type yields absent.
        if (!HistoryProtectionEvent.class.getName().equals(event.getClass().getName())) {
            return Optional.absent();
        }
        Builder builder = new Builder();
        try {
            // The operation is carried over by its name, because the other instance's constant may
            // belong to a different Operation class. An unknown name throws
            // IllegalArgumentException and a null operation throws NullPointerException; both are
            // caught below.
            builder.withProject(HistoryProtectionEvent.getFieldValue("project", event))
                .withOperation(Operation.valueOf(HistoryProtectionEvent.getFieldValue("operation", event).toString()))
                .withHpRef(HistoryProtectionEvent.getFieldValue("hpRef", event))
                .withRef(HistoryProtectionEvent.getFieldValue("ref", event))
                .withHpSha1(HistoryProtectionEvent.getFieldValue("hpSha1", event))
                .withNewSha1(HistoryProtectionEvent.getFieldValue("newSha1", event))
                .withUser(HistoryProtectionEvent.getFieldValue("user", event))
                .withUsername(HistoryProtectionEvent.getFieldValue("username", event));
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException |NullPointerException e) {
            LOG.error("Copying event from different class loader failed", e);
            return Optional.absent();
        }
        return Optional.of(builder.build());
    }

    /**
     * Reads a declared field of the event's runtime class. The unchecked cast to T is only checked
     * where the caller uses the value as its parameter type.
     */
    private static <T> T getFieldValue(String fieldName, Event event) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = event.getClass().getDeclaredField(fieldName);
        return (T)field.get(event);
    }


    private HistoryProtectionEvent(String project,
            Operation operation,
            String hpRef,
            String ref,
            String hpSha1,
            String newSha1,
            Account.Id user,
            String username) {
        // TYPE tags every instance as a history-protection event.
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
}
