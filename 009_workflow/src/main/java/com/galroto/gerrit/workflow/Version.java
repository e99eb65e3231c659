/*
 * Orders schema versions numerically, field by field, and prints them in dotted form.
 */
package com.galroto.gerrit.workflow;

/**
 * Version of the review-rules schema a Gerrit server offers, written as major.minor.micro.
 */
public class Version implements Comparable<Version> {
	private final int major;

	private final int minor;

	private final int micro;

	public Version(int major, int minor, int micro) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	/**
	 * Compares major, then minor, then micro as numbers and returns only -1, 0 or 1, so 1.2.0
	 * sorts before 1.10.0, which a string comparison would reverse.
	 */
	public int compareTo(Version other) {
		if (major != other.major) {
			return major < other.major ? -1 : 1;
		}
		if (minor != other.minor) {
			return minor < other.minor ? -1 : 1;
		}
		if (micro != other.micro) {
			return micro < other.micro ? -1 : 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + micro;
	}
}
