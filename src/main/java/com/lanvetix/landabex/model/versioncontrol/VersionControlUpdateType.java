package com.lanvetix.landabex.model.versioncontrol;

/**
 * Release levels matching the major, minor and revision flags in VersionControl.
 */
public enum VersionControlUpdateType {
	
	/// Indicates a major type release
	Major,
	
	/// Indicates a minor type release
	Minor,
	
	/// Indicates a revision release
	Revision
}
