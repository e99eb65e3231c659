package com.galroto.gerrit.repository.browser;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilitiesEncodingTest {
    private final Utilities utilities = new Utilities(null, null);

    @Test
    public void encodingIsDetectedOrTheFirstStrictDecodingWins() {
        String text = "Grüße aus Köln, ein längerer Satz über Äpfel und Öfen, damit die Erkennung greift.";
        assertEquals("UTF-8", utilities.getEncoding(text.getBytes(StandardCharsets.UTF_8)));
        // plain ASCII gives the detector nothing: the first candidate that decodes is taken
        assertEquals("UTF-16LE", utilities.getEncoding("abcd".getBytes(StandardCharsets.US_ASCII), "UTF-16LE"));
        assertEquals("UTF-8", utilities.getEncoding("abc".getBytes(StandardCharsets.US_ASCII)));
        // bytes that are no UTF-8 are decoded as ISO-8859-1, which decodes anything
        assertEquals("äa", utilities.decodeString(new byte[] {(byte) 0xE4, 'a'}));
    }
}
