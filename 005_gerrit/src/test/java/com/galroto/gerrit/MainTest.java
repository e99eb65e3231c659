package com.galroto.gerrit;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The demo job: Main unmarshals its sample workflow and evaluates it against its sample change. */
public class MainTest {

    @Test
    public void printsOneLinePerResult() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // no votes: the allow rule is only a candidate, the block rules are ignored, both labels may be voted on
        assertEquals(String.format("Rule: IGNORED_CANDIDATE, Sum-Code-Review->1-And-+1-Verified-Enables-Submit%n"
                + "Rule: MAY, Code-Review%n" + "Rule: MAY, Verified%n"), out.toString("UTF-8"));
    }
}
