package com.dortenia.mediacenter.dlna.dmp.model;

/** The id of an object in a remote ContentDirectory. */
public class ObjectIdentity {
	private final String id;

	/**
	 * Stored as given, with no check; null is kept too.
	 */
	public ObjectIdentity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
