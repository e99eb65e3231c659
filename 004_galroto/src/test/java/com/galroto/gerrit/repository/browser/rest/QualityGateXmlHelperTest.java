/*
 * Checks QualityGateXmlHelper on a small gate document: validating it, reading its name and
 * description, and formatting it onto one line. The formatted form drops the XML declaration and
 * line breaks, escapes the apostrophe as an entity, and must still validate. Several kinds of
 * invalid input must each raise the same bad-request error.
 */
package com.galroto.gerrit.repository.browser.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.QualityGateInfo;

import org.junit.Test;

public class QualityGateXmlHelperTest {
    /**
     * The apostrophe in the name attribute is what format must escape. The single submit rule
     * requires a Code-Review vote of 2.
     */
    static final String GATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\" version=\"1\"\n"
            + "    name=\"Owner's gate\" description=\"+2 needed\" enableCodeReview=\"true\" enableVerification=\"false\">\n"
            + "  <cn:SubmitRule displayName=\"Plus-2\" actionIfSatisfied=\"allow\">\n"
            + "    <cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/>\n"
            + "  </cn:SubmitRule>\n"
            + "</cn:GerritWorkflow>\n";

    @Test
    public void gateIsReadAndPutOnOneQuotableLine() throws Exception {
        QualityGateXmlHelper.validateXML(GATE);
        QualityGateInfo info = QualityGateXmlHelper.getQualityGateInfo(GATE);
        assertEquals("Owner's gate", info.getName());
        assertEquals("+2 needed", info.getDescription());

        // The result has no newline and no raw single quote, because the apostrophe becomes
        // &apos;, so the line can sit inside single quotes.
        String line = QualityGateXmlHelper.format(GATE);
        assertFalse(line.contains("\n"));
        assertFalse(line.contains("'"));
        assertFalse(line.startsWith("<?xml"));
        assertTrue(line.contains("Owner&apos;s gate"));
        // the one-line form is still a gate the engine accepts
        QualityGateXmlHelper.validateXML(line);
    }

    @Test
    public void xmlTheEngineRejectsIsABadRequest() {
        // The inputs are null, a root element of the wrong kind, text that is not XML, and a gate
        // whose vote value is not a number.
        for (String xml : new String[] {null, "<a/>", "not xml", GATE.replace("value=\"2\"", "value=\"x\"")}) {
            try {
                QualityGateXmlHelper.validateXML(xml);
                fail("accepted " + xml);
            } catch (AppException e) {
                // Each case gives HTTP 400 and the invalid-gate code, whether parsing or rule
                // checking failed.
                assertEquals(400, e.getStatus());
                assertEquals(AppException.CODE_INVALID_QUALITY_GATE_XML, e.getCode());
            }
        }
    }
}
