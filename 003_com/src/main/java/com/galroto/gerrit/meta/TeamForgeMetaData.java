/*
 * Holds the one historyProtect flag that TeamForgeMeta fills on load and writes on save; it starts
 * as false.
 */
package com.galroto.gerrit.meta;

public class TeamForgeMetaData {

    private boolean historyProtect;

    public boolean getHistoryProtect() {
        return this.historyProtect;
    }

    public void setHistoryProtect(boolean status) {
        this.historyProtect = status;
    }

}
