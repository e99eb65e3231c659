/*
 * Adapts a Gerrit query result to IGerritChange: when the wrapped object is a ChangeInfo each
 * accessor reads it directly, otherwise it calls a matching no-argument getter through reflection.
 * The getters are looked up once, from the class of the first non-ChangeInfo result wrapped, and
 * cached in static fields shared by every instance. A failed reflective call prints its stack
 * trace and falls back to "", null or 0.
 */
package com.galroto.gerrit;

import com.google.gerrit.common.data.ChangeInfo;

import java.lang.reflect.Method;
import java.sql.Timestamp;

/**
 * This class serves as wrapper for both ChangeInfo objects and other query
 * result objects. Accessors of query result objects that are not ChangeInfo
 * instances are called through reflection.
 * 
 */
public class GerritQueryResultWrapper implements IGerritChange {
	private Object gerritQueryResult;
	
	/**
	 * Set only once, so every later non-ChangeInfo result is served by Methods looked up on this
	 * first class.
	 */
	private static Class gerritQueryResultClass;

	private static Method getIdMethod;

	private static Method getProjectMethod;

	private static Method getStatusMethod;

	private static Method getSubjectMethod;

	private static Method getNumberMethod;

	private static Method getUpdatedMethod;

	private final static Class[] emptyParameters = new Class[0];

	public GerritQueryResultWrapper(Object gerritQueryResult) {
		super();
		this.gerritQueryResult = gerritQueryResult;
		// Only the first non-ChangeInfo result triggers the lookup; later wrappers reuse the
		// cached Methods without checking their own class.
		if (!(gerritQueryResult instanceof ChangeInfo) && gerritQueryResultClass == null) {
			gerritQueryResultClass = gerritQueryResult.getClass();
			try {
				getIdMethod = gerritQueryResultClass.getMethod("getId", emptyParameters);
				getProjectMethod = gerritQueryResultClass.getMethod("getProject", emptyParameters);
				getStatusMethod = gerritQueryResultClass.getMethod("getStatus", emptyParameters);
				getSubjectMethod = gerritQueryResultClass.getMethod("getSubject", emptyParameters);
				getNumberMethod = gerritQueryResultClass.getMethod("getNumber", emptyParameters);
				getUpdatedMethod = gerritQueryResultClass.getMethod("getUpdated", emptyParameters);
			} catch (Exception e) {
				// A missing getter leaves it and any later Method field null while the class stays
				// cached, so the lookup is not retried; invoking through a null Method throws
				// inside the accessors' try blocks and yields the fallback value.
				e.printStackTrace();
			}
		}
	}

	public String getId() {
		if (gerritQueryResult instanceof ChangeInfo) {
			return ((ChangeInfo) gerritQueryResult).getKey().get();
		}
		return getString(getIdMethod);
	}

	public String getAbbreviatedId() {
		if (gerritQueryResult instanceof ChangeInfo) {
			return ((ChangeInfo) gerritQueryResult).getKey().abbreviate();
		}
		String s = getId();
		// Keeps at most the first 9 characters, e.g. "I1234567890" becomes "I12345678"; a shorter
		// id, including the "" fallback, is returned whole.
		return s.substring(0, Math.min(s.length(), 9));
	}

	public String getProject() {
		if (gerritQueryResult instanceof ChangeInfo) {
			if (((ChangeInfo) gerritQueryResult).getProject() == null) {
				return "";
			}
			return ((ChangeInfo) gerritQueryResult).getProject().getName();
		}
		return getString(getProjectMethod);
	}

	public String getStatus() {
		if (gerritQueryResult instanceof ChangeInfo) {
			if (((ChangeInfo) gerritQueryResult).getStatus() == null) {
				return "";
			}
			return ((ChangeInfo) gerritQueryResult).getStatus().toString();
		}
		return getString(getStatusMethod);
	}

	public String getSubject() {
		if (gerritQueryResult instanceof ChangeInfo) {
			if (((ChangeInfo) gerritQueryResult).getSubject() == null) {
				return "";
			}
			return ((ChangeInfo) gerritQueryResult).getSubject();
		}
		return getString(getSubjectMethod);
	}
	
	public Timestamp getUpdated() {
		if (gerritQueryResult instanceof ChangeInfo) {
			return ((ChangeInfo) gerritQueryResult).getLastUpdatedOn();
		}
		
		return getTimestamp(getUpdatedMethod);
	}

	public int getNumber() {
		if (gerritQueryResult instanceof ChangeInfo) {
			return ((ChangeInfo) gerritQueryResult).getId().get();
		}
		
		try {
			// If the getter returns null, the unboxing on return throws inside this try and the
			// method returns 0.
			final Integer number = (Integer) getNumberMethod.invoke(gerritQueryResult);
			return number;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Shared by the String accessors; any failure, including a result that is not a String, gives
	 * "".
	 */
	private String getString(Method method) {
		try {
			return (String) method.invoke(gerritQueryResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private Timestamp getTimestamp(Method method) {
		try {
			return (Timestamp) method.invoke(gerritQueryResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
