/*
 * Adapts an eGerrit ChangeInfo to IGerritChange, reading each value from the wrapped info on each
 * call. Only getAbbreviatedId and getUpdated derive their values instead of passing them through.
 */
package com.galroto.gerrit.egerrit;

import com.galroto.gerrit.IGerritChange;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.egerrit.core.rest.ChangeInfo;

public class GerritChange implements IGerritChange {
	private ChangeInfo changeInfo;
	/**
	 * One static formatter is shared by all instances; the pattern ends at a literal ".", so
	 * parsing reads the date and time in UTC up to that dot and ignores whatever follows.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public GerritChange(ChangeInfo changeInfo) {
		this.changeInfo = changeInfo;
	}

	@Override
	public String getId() {
		return changeInfo.getChange_id();
	}
	
	@Override
	public String getAbbreviatedId() {
		String changeId = getId();
		// Ids longer than seven characters are cut to their first seven, e.g. "Iabcdef12" gives
		// "Iabcdef"; shorter ids are returned whole.
		if (changeId.length() > 7) {
			return changeId.substring(0, 7);
		}
		return changeId;
	}

	@Override
	public String getProject() {
		return changeInfo.getProject();
	}

	@Override
	public String getSubject() {
		return changeInfo.getSubject();
	}

	@Override
	public String getStatus() {
		return changeInfo.getStatus();
	}

	@Override
	public Timestamp getUpdated() {
		Timestamp updated = null;
		try {
			// If the update time cannot be parsed, the method returns null.
			Date parsedDate = dateFormat.parse(changeInfo.getUpdated());
			updated = new Timestamp(parsedDate.getTime());
		} catch (ParseException e) {
			// an unparseable date leaves the timestamp null
		}
		return updated;
	}

	@Override
	public int getNumber() {
		return changeInfo.get_number();
	}

}
