package com.crashlytics.swing.issues;

/**
 * Represents the name and internal version of one deployed version of the
 * application.
 * 
 */
public class Build implements Comparable<Build> {

	private int _versionId;
	
	public int getVersionId() {
		return _versionId;
	}

	private String _name;
	
	public String getName() {
		return _name;
	}

	/**
	 * Constructor.
	 * @param name the human-readable name for this build.
	 * @param versionId the version code this build corresponds to.
	 */
	public Build(String name, int versionId) {
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null.");
		}
		_versionId = versionId;
		_name = name;
	}
	
	@Override
	public int compareTo(Build that) {
		// Equal versions fall back to name order, reversed like the version order, so builds that
		// share a version id still compare as unequal unless their names match, consistent with
		// equals.
		if (that._versionId == _versionId) {
			return that._name.compareTo(_name);
		}
		// Higher version ids sort first. The subtraction can overflow when the two ids are far
		// apart in sign, e.g. MAX_VALUE and -1.
		return that._versionId - _versionId;
	}
	
	@Override
	public boolean equals(Object that) {
		if (that instanceof Build) {
			Build thatBuild = (Build) that;
			if (thatBuild.getVersionId() == getVersionId()
					&& thatBuild.getName().equals(getName())) {
				return true;
			}
			return false;
		}
		return false;	
	}
	
	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal builds always hash alike.
		int hash = 1;
		hash = hash * 17 + _versionId;
		hash = hash * 31 + _name.hashCode();
		return hash;
	}
}
