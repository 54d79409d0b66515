/*
 * An ObjectIdentity that needs no argument and always holds the id "0".
 */
package com.dortenia.mediacenter.dlna.dmp.model;

/** The root container, "0". */
public class RootIdentity extends ObjectIdentity {
	public RootIdentity() {
		super("0");
	}
}
