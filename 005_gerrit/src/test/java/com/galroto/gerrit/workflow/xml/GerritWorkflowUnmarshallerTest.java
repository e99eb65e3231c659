/*
 * unmarshal returns a present Optional only for XML that passes the current schema, and an absent
 * one for malformed, invalid or empty input, without throwing. The first test shows that attribute
 * values reach the model already typed. The last test loads the 1.0.0 schema from the classpath
 * and checks that it differs only in rejecting the owner filters, which the current schema
 * accepts.
 */
package com.galroto.gerrit.workflow.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.google.common.base.Optional;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Test;
import org.xml.sax.SAXException;

/** What passes the schema and reaches the model, and what comes back absent. */
public class GerritWorkflowUnmarshallerTest {
    /**
     * The tag is left open so callers can append their own attributes before closing it.
     */
    private static final String HEAD = "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\"";
    /**
     * A single rule that carries a value, an owner filter and a counting filter, so one document
     * covers the typed fields and the 1.0.0 difference.
     */
    private static final String OWNER_RULE = "<cn:SubmitRule displayName=\"R\" actionIfSatisfied=\"allow\">"
            + "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\">"
            + "<cn:VoteOwnerFilter ignoreOwnerVotes=\"true\"/><cn:VoteCountingFilter minCount=\"1\"/>"
            + "</cn:VotingCondition></cn:SubmitRule>";

    private final GerritWorkflowUnmarshaller unmarshaller = new GerritWorkflowUnmarshaller();

    private static String workflow(String rules) {
        return HEAD + " name=\"w\" version=\"3\" enableCodeReview=\"true\" enableVerification=\"false\">" + rules
                + "</cn:GerritWorkflow>";
    }

    @Test
    public void validWorkflowReachesTheModel() {
        Optional<GerritWorkflow> gw = unmarshaller.unmarshal(workflow(OWNER_RULE));
        assertTrue(gw.isPresent());
        // version is read as a number and returned as an int, here 3.
        assertEquals(3, gw.get().getVersion());
        assertTrue(gw.get().isEnableCodeReview());
        GerritWorkflow.SubmitRule.VotingCondition vc = gw.get().getSubmitRule().get(0).getVotingCondition().get(0);
        // Optional attributes arrive as boxed types: value as Integer, the owner flag as Boolean
        // and minCount as Long.
        assertEquals(Integer.valueOf(2), vc.getValue());
        assertEquals(Boolean.TRUE, vc.getVoteOwnerFilter().isIgnoreOwnerVotes());
        assertEquals(Long.valueOf(1), vc.getVoteCountingFilter().getMinCount());
    }

    @Test
    public void schemaFailuresAreAbsent() {
        // not well-formed
        assertFalse(unmarshaller.unmarshal(workflow("<cn:SubmitRule displayName=\"R\">")).isPresent());
        // no namespace
        assertFalse(unmarshaller.unmarshal("<GerritWorkflow name=\"w\" version=\"1\" enableCodeReview=\"true\""
                + " enableVerification=\"true\"/>").isPresent());
        // required attribute missing
        assertFalse(unmarshaller.unmarshal(HEAD + " name=\"w\" enableCodeReview=\"true\" enableVerification=\"true\"/>")
                .isPresent());
        // unknown element
        assertFalse(unmarshaller.unmarshal(workflow("<cn:Rule displayName=\"R\"/>")).isPresent());
        // filters out of order
        assertFalse(unmarshaller.unmarshal(workflow("<cn:SubmitRule displayName=\"R\"><cn:UserFilter/>"
                + "<cn:ChangeDetailFilter/></cn:SubmitRule>")).isPresent());
        // a count must be unsigned
        assertFalse(unmarshaller.unmarshal(workflow(OWNER_RULE.replace("minCount=\"1\"", "minCount=\"-1\"")))
                .isPresent());
        // a voting filter at most once
        assertFalse(unmarshaller.unmarshal(workflow(OWNER_RULE.replace("<cn:VoteCountingFilter minCount=\"1\"/>",
                "<cn:VoteCountingFilter/><cn:VoteCountingFilter/>"))).isPresent());
        // An empty string is also absent rather than an exception.
        assertFalse(unmarshaller.unmarshal("").isPresent());
    }

    @Test
    public void schema100LacksOnlyTheOwnerFilters() throws Exception {
        // getResource with a bare name resolves beside this class, in its own package.
        Validator v100 = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(getClass().getResource("GerritWorkflow-1.0.0.xsd")).newValidator();
        // With the owner filter swapped for an author filter, the rule must pass 1.0.0. A failure
        // here throws SAXException and fails the test.
        v100.validate(new StreamSource(new StringReader(workflow(OWNER_RULE.replace(
                "<cn:VoteOwnerFilter ignoreOwnerVotes=\"true\"/>", "<cn:VoteAuthorFilter ignoreAuthorVotes=\"true\"/>")))));
        // Owner appears in two places: VoteOwnerFilter inside a voting condition, and ignoreOwner
        // on UserFilter.
        for (String owner : new String[] {OWNER_RULE,
                "<cn:SubmitRule displayName=\"R\"><cn:UserFilter ignoreOwner=\"true\"/></cn:SubmitRule>"}) {
            assertTrue(unmarshaller.unmarshal(workflow(owner)).isPresent());
            try {
                v100.validate(new StreamSource(new StringReader(workflow(owner))));
                // This AssertionError is not a SAXException, so it escapes the catch and fails the
                // test when 1.0.0 accepts the document.
                throw new AssertionError("1.0.0 took an owner filter: " + owner);
            } catch (SAXException expected) {
            }
        }
    }
}
