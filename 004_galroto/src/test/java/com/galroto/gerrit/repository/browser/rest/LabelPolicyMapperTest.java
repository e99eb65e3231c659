package com.galroto.gerrit.repository.browser.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.common.data.LabelValue;
import com.google.inject.Guice;

import java.util.Arrays;

import org.junit.Test;

public class LabelPolicyMapperTest {

    @Test
    public void everyCopyFlagOfLabelTypeIsAPolicyThatReadsAndWritesIt() {
        LabelPolicyMapperProvider provider =
                Guice.createInjector().getInstance(LabelPolicyMapperProvider.class);
        assertTrue(provider.getAvailablePolicies().contains("copy_max_score"));
        assertTrue(provider.getAvailablePolicies().contains("copy_all_scores_if_no_code_change"));
        assertNull(provider.parse("bogus"));

        LabelType type = new LabelType("Code-Review",
                Arrays.asList(new LabelValue((short) 0, "No score"), new LabelValue((short) 2, "OK")));
        LabelPolicyMapper maxScore = provider.parse("copy_max_score");
        type.setCopyMaxScore(false);
        assertTrue(maxScore.predicate.apply(type));
        maxScore.setter.setPolicy(type, true);
        assertTrue(type.isCopyMaxScore());
        assertFalse(maxScore.predicate.apply(type));
        assertFalse(maxScore.predicate.apply(null));
    }
}
