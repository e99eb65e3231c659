/*
 * Offers transport name suggestions for a type and a partial query.
 */
package com.galroto.gerrit;

import java.util.List;

public interface NotificationTransportNameSuggester {
  List<Suggestion> suggest(String type, String query);

  class Suggestion {
    public final String id;
    public final String title;

    /**
     * The parameter order is title then id, the reverse of the field order.
     */
    public Suggestion(String title, String id) {
      this.id = id;
      this.title = title;
    }
  }
}
