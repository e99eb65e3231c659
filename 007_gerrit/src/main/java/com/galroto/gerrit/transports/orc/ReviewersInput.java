/*
 * Lists the reviewers of a patch-set event's change as AccountAttribute values. Account ids come
 * from ApprovalsUtil. AccountIdToAccountAttribute turns each id into a name, preferred email and
 * username through the account cache. Ids that cannot be resolved are dropped rather than failing
 * the whole list.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.Optionals;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.ApprovalsUtil;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.List;

public class ReviewersInput extends AdditionalChangeDataProvider.Input<List<AccountAttribute>> {

    /**
     * A shared singleton mapping function; it returns absent instead of throwing for a null id or
     * an account the cache cannot provide.
     */
    @Singleton
    static class AccountIdToAccountAttribute implements Function<Account.Id, Optional<AccountAttribute>> {

        private final AccountCache accountCache;

        @Inject
        AccountIdToAccountAttribute(AccountCache accountCache) {
            this.accountCache = accountCache;
        }

        @Override
        public Optional<AccountAttribute> apply(Account.Id input) {
            if (input == null) {
                return Optional.absent();
            }

            AccountState account = accountCache.get(input);
            // Covers both a missing state and a state that carries no account.
            if (account == null || account.getAccount() == null) {
                return Optional.absent();
            }

            Account data = account.getAccount();
            AccountAttribute attribute = new AccountAttribute();
            attribute.email = data.getPreferredEmail();
            attribute.name = data.getFullName();
            attribute.username = data.getUserName();

            return Optional.of(attribute);
        }
    }

    interface Factory {
        ReviewersInput create(PatchSetEvent event);
    }

    private final ApprovalsUtil approvalsUtil;
    private final AccountIdToAccountAttribute toAccountAttrib;

    @Inject
    ReviewersInput(ApprovalsUtil approvalsUtil,
                   AccountIdToAccountAttribute toAccountAttrib,
                   @Assisted PatchSetEvent event) {
        super(event);
        this.approvalsUtil = approvalsUtil;
        this.toAccountAttrib = toAccountAttrib;
    }

    @Override
    List<AccountAttribute> getChangeData(ReviewDb db, ChangeData changeData) throws OrmException {
        // all() takes reviewers from every state in the returned reviewer set.
        Collection<Account.Id> reviewers = approvalsUtil.getReviewers(db, changeData.notes()).all();
        // Order follows the reviewer collection: for ids 1, 2 and 3, where 2 cannot be resolved,
        // the result holds the attributes for 1 and 3. toList gives an immutable list.
        return FluentIterable.from(reviewers)
                .transform(toAccountAttrib)
                .filter(Optionals.isPresent())
                .transform(Optionals.getValue())
                .toList();
    }
}
