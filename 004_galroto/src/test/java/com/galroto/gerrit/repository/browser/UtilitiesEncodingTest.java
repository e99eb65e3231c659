/*
 * Checks two Utilities helpers against in-memory data: charset detection with lenient decoding of
 * raw bytes, and listing a tree by its id. The first test covers three outcomes of detection: a
 * confident guess on long non-ASCII text, a fallback to the first candidate charset that strictly
 * decodes, and ISO-8859-1 decoding when UTF-8 fails. The second test builds a tree holding one
 * blob and one gitlink. It reads the tree back through getTreeBySha, which must list an entry
 * whose object is not stored.
 */
package com.galroto.gerrit.repository.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galroto.gerrit.repository.browser.model.TreeNode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.Test;

public class UtilitiesEncodingTest {
    /**
     * Neither test needs the constructor's collaborators, so both arguments are null.
     */
    private final Utilities utilities = new Utilities(null, null);

    @Test
    public void encodingIsDetectedOrTheFirstStrictDecodingWins() {
        // The sentence is long and full of umlauts, so the detector sees enough multibyte
        // sequences to decide on UTF-8.
        String text = "Grüße aus Köln, ein längerer Satz über Äpfel und Öfen, damit die Erkennung greift.";
        assertEquals("UTF-8", utilities.getEncoding(text.getBytes(StandardCharsets.UTF_8)));
        // plain ASCII gives the detector nothing: the first candidate that decodes is taken
        assertEquals("UTF-16LE", utilities.getEncoding("abcd".getBytes(StandardCharsets.US_ASCII), "UTF-16LE"));
        // With no candidate list passed, ASCII-only bytes still come back as UTF-8.
        assertEquals("UTF-8", utilities.getEncoding("abc".getBytes(StandardCharsets.US_ASCII)));
        // bytes that are no UTF-8 are decoded as ISO-8859-1, which decodes anything
        assertEquals("äa", utilities.decodeString(new byte[] {(byte) 0xE4, 'a'}));
    }

    @Test
    public void aTreeWithASubmoduleIsListed() throws Exception {
        InMemoryRepository repo = new InMemoryRepository(new DfsRepositoryDescription("demo"));
        TreeFormatter formatter = new TreeFormatter();
        ObjectId tree;
        try (ObjectInserter inserter = repo.newObjectInserter()) {
            // The blob holds the three bytes of "abc", so a.txt is later listed with the size
            // string "3".
            formatter.append("a.txt", FileMode.REGULAR_FILE,
                    inserter.insert(Constants.OBJ_BLOB, "abc".getBytes(StandardCharsets.UTF_8)));
            // a gitlink names a commit of another repository, which is not in this one
            formatter.append("lib", FileMode.GITLINK, ObjectId.fromString("0123456789abcdef0123456789abcdef01234567"));
            tree = inserter.insert(formatter);
            // The inserted objects must be flushed before the tree is read back from the
            // repository.
            inserter.flush();
        }
        List<TreeNode> nodes = utilities.getTreeBySha("http://h/", repo, "demo", tree.name(), false).getTree();
        // Entries come back in tree order, so a.txt comes before lib.
        assertEquals(2, nodes.size());
        assertEquals("3", nodes.get(0).getSize());
        assertEquals("lib", nodes.get(1).getPath());
        // The gitlink has no size, since its commit cannot be read from this repository.
        assertNull(nodes.get(1).getSize());
    }
}
