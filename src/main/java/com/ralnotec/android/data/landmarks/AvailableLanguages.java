package com.ralnotec.android.data.landmarks;

public class AvailableLanguages {

	private En en;
	/**
	 * This field is typed Ar, not a class of its own. Either field may be null.
	 */
	private Ar ja;

	/**
	 * @return the en
	 */
	public En getEn() {
		return en;
	}

	/**
	 * @param en
	 *            the en to set
	 */
	public void setEn(En en) {
		this.en = en;
	}

	/**
	 * @return the ja
	 */
	public Ar getJa() {
		return ja;
	}

	/**
	 * @param ja
	 *            the ja to set
	 */
	public void setJa(Ar ja) {
		this.ja = ja;
	}
}
