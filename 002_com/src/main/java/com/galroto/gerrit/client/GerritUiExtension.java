/*
 * Plugin UI part: accept checks a history token, then display or hide runs.
 */
package com.galroto.gerrit.client;

public interface GerritUiExtension {
    void hide();

    void display(String param);

    boolean accept(String param);
}
