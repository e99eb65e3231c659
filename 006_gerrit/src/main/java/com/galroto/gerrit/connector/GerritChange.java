package com.galroto.gerrit.connector;

import com.galroto.gerrit.IGerritChange;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Gerrit Change for a GalroTo Gerrit.
 *
 */
public class GerritChange implements IGerritChange {
    private String id;
    private String abbreviatedId;
    private String project;
    private String subject;
    private String status;
    private Timestamp updated;
    private int number;

    /**
     * The pattern needs a space before the time and a zone with no colon, such as "+0530", which
     * is why parseDate rewrites Gerrit's text.
     */
    public static final DateFormat df = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ssZ");

    public GerritChange(Change change) {
        this.id = change.getChangeId();
        this.project = change.getProject();
        this.subject = change.getSubject();
        this.status = change.getStatus();
        this.number = change.getNumber();

        // Only the part after the last "~" is used, so "proj~master~I89abcdef0" becomes "I89abcd".
        // Ids of 7 characters or fewer are kept whole.
        String[] idSegments = change.getChangeId().split("~");
        String changeId = idSegments[idSegments.length - 1];
        this.abbreviatedId = changeId.length() > 7 ? changeId.substring(0, 7) : changeId;

        // If the date cannot be parsed, or is missing, updated stays null, so getUpdated may
        // return null.
        try {
            this.updated = parseDate(change.getUpdated());
        } catch (ParseException e) {
            // unable to parse updated date, skip
        }
    }

    /**
     * @return the id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * @return the abbreviated id
     */
    @Override
    public String getAbbreviatedId() {
        return abbreviatedId;
    }

    /**
     * @return the project
     */
    @Override
    public String getProject() {
        return project;
    }

    /**
     * @return the subject
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * @return the status
     */
    @Override
    public String getStatus() {
        return status;
    }

    /**
     * @return the updated
     */
    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    /**
     * @return the Gerrit change number
     */
    @Override
    public int getNumber() {
        return number;
    }

    private static Timestamp parseDate(String dateString)
            throws ParseException {
        Timestamp timestamp = null;
        if (dateString != null) {
            // "T" becomes a space, fractional seconds are dropped, and a trailing "Z" becomes
            // "+0000". Otherwise the colon is removed from the offset after the last "+" or "-", so
            // "+05:30" becomes "+0530". A date with no offset after the time is taken as UTC.
            String parseableDate = dateString.replaceFirst("T", " ").replaceFirst("\\.\\d+", "");
            if (parseableDate.endsWith("Z"))
                parseableDate = parseableDate.replace("Z", "+0000");
            else {
                int index = parseableDate.lastIndexOf("+");
                if (index == -1 && parseableDate.lastIndexOf("-") > parseableDate.indexOf(" "))
                    index = parseableDate.lastIndexOf("-");

                if (index != -1) {
                    parseableDate = parseableDate.substring(0, index)
                            + parseableDate.substring(index).replaceFirst(":", "");
                } else {
                    parseableDate = parseableDate + "+0000";
                }
            }
            timestamp = new Timestamp(df.parse(parseableDate).getTime());
        }

        return timestamp;
    }
}
