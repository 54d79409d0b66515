package com.dortenia.mediacenter.plugins.renderplay;

/** What the player does when an item ends. */
public enum PlayMode {
	/**
	 * getPlayModeById maps these ids back, so keep them unique: on a duplicate the first declared
	 * mode wins.
	 */
	Order(0), Single(1), RepeatOne(2), RepeatAll(3);

	private final int id;

	PlayMode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Order for an unknown id. */
	public static PlayMode getPlayModeById(int id) {
		for (PlayMode mode : values()) {
			if (mode.id == id) {
				return mode;
			}
		}
		return Order;
	}
}
