/*
 * Builds a Gerrit outgoing email that tells every member of the site admin group about a
 * history-protection event. The caller stores the data with setEmailData before the email is
 * built. init adds each admin as a recipient by reading group members from the review database,
 * and format asks the composer for a subject and body made from that data.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.SiteAdminGroupProvider;
import com.galroto.gerrit.template.MessageComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.common.base.Optional;
import com.google.gerrit.common.errors.EmailException;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupMember;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.mail.send.EmailArguments;
import com.google.gerrit.server.mail.send.OutgoingEmail;
import com.google.gerrit.extensions.api.changes.RecipientType;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryGuardEmailSender extends OutgoingEmail {
    private final static Logger LOG = LoggerFactory.getLogger(HistoryGuardEmailSender.class);

    private final SiteAdminGroupProvider adminGroupProvider;
    private final SchemaFactory<ReviewDb> dbFactory;
    private final HistoryGuardEmailComposer emailTransformer;

    private HistoryGuardEmailData emailData;

    @Inject
    protected HistoryGuardEmailSender(final EmailArguments ea,
                                      final SchemaFactory<ReviewDb> dbFactory,
                                      final SiteAdminGroupProvider adminGroupProvider,
                                      final HistoryGuardEmailComposer emailTransformer) {
        // "ProtectHistory" is the message class name handed to the base email.
        super(ea, "ProtectHistory");
        this.dbFactory = dbFactory;
        this.adminGroupProvider = adminGroupProvider;
        this.emailTransformer = emailTransformer;
    }

    @Override
    protected void init() throws EmailException {
        super.init();
        // Try-with-resources closes the database handle; any failure, including a lookup of the
        // group id, is only logged as a warning, and the email keeps whatever recipients were
        // already added.
        try (final ReviewDb db = dbFactory.open()) {
            final AccountGroup.Id groupId = adminGroupProvider.getId();
            for (final AccountGroupMember admin : db.accountGroupMembers().byGroup(groupId)) {
                add(RecipientType.TO, admin.getAccountId());
            }
        } catch (final Exception e) {
            LOG.warn("Failed to get email addresses of administrators", e);
        }
    }

    @Override
    protected void format() {
        // When the composer returns absent, no subject or text is set and only an info line is
        // logged.
        final Optional<MessageComposer.Message> message = emailTransformer.compose(emailData);

        if (message.isPresent()) {
            setHeader("Subject", message.get().subject);
            appendText(message.get().content);
        } else {
            LOG.info("Message data {} was formated to empty body - message will not be sent", emailData);
        }
    }

    /**
     * Must be called before formatting, because emailData starts out null.
     */
    public void setEmailData(final HistoryGuardEmailData emailData) {
        this.emailData = emailData;
    }
}
