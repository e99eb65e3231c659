/*
 * Supplies suggestions for notification transports by asking the server for names that match the
 * typed prefix. It remembers each title's id so the suggest widget can map a chosen title back to
 * an id. The title-to-id map only grows, and it is shared by every query from one box.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.galroto.gerrit.client.notifications.NotificationNameSuggestion;
import com.galroto.gerrit.client.notifications.NotificationNameSuggestionCollection;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gerrit.client.rpc.GerritCallback;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.List;
import java.util.Map;

final class NotificationConfigNameSuggestOracle extends SuggestOracle {

  private final String pluginName;
  private final String projectName;
  private final Map<String, String> suggestions = Maps.newHashMap();

  NotificationConfigNameSuggestOracle(String pluginName, String projectName) {
    this.pluginName = pluginName;
    this.projectName = projectName;
  }

  @Override
  public void requestSuggestions(Request request, final Callback callback) {
    String prefix = request.getQuery();
    NotificationConfigResourceInfo.suggest(pluginName, projectName, prefix,
        new GerritCallback<NotificationNameSuggestionCollection>() {

      @Override
      public void onSuccess(NotificationNameSuggestionCollection result) {
        // With no matches the callback is not invoked, so the box keeps whatever it showed before.
        if (result.length() == 0) {
          return;
        }

        List<Suggestion> suggest =
            Lists.newArrayListWithCapacity(result.length());
        for (int i = 0; i < result.length(); i++) {
          NotificationNameSuggestion suggestion = result.get(i);
          suggest.add(new Suggest(suggestion.getTitle()));
          // A later suggestion with the same title overwrites the earlier id.
          suggestions.put(suggestion.getTitle(), suggestion.getId());
        }

        callback.onSuggestionsReady(request, new Response(suggest));
      }

    });
  }

  String getIdForTile(String tile) {
    return suggestions.get(tile);
  }

  /**
   * Display and replacement strings are both the title, so choosing a suggestion writes into the
   * box the exact key that getIdForTile looks up.
   */
  static class Suggest implements Suggestion {

    private final String title;

    private Suggest(final String title) {
      this.title = title;
    }

    @Override
    public String getDisplayString() {
      return title;
    }

    @Override
    public String getReplacementString() {
      return title;
    }

  }

}
