/*
 * Bundles a set of equalizer values with two balance coordinates and four delays into one
 * serializable object. The fields are only stored and returned, with no range checks, and toString
 * prints just the equalizer entries.
 */
package com.minelix.ams501.util;

import java.io.Serializable;
import java.util.List;

public class EqSaveValueList implements Serializable {
	
	/**
	 * Two balance axes, held as plain ints with no bounds.
	 */
	private int balanceX;
	private int balanceY;
	/**
	 * Delays for the four channels named by the suffixes fl, fr, rl and rr, stored exactly as
	 * given.
	 */
	private int delayFl;
	private int delayFr;
	private int delayRl;
	private int delayRr;
	
	private List<EqSaveValue> eqs;

	public int getBalanceX() {
		return balanceX;
	}

	public int getBalanceY() {
		return balanceY;
	}

	public int getDelayFl() {
		return delayFl;
	}

	public int getDelayFr() {
		return delayFr;
	}

	public int getDelayRl() {
		return delayRl;
	}

	public int getDelayRr() {
		return delayRr;
	}

	public List<EqSaveValue> getEqs() {
		return eqs;
	}

	public void setBalanceX(int balanceX) {
		this.balanceX = balanceX;
	}

	public void setBalanceY(int balanceY) {
		this.balanceY = balanceY;
	}

	public void setDelayFl(int delayFl) {
		this.delayFl = delayFl;
	}

	public void setDelayFr(int delayFr) {
		this.delayFr = delayFr;
	}

	public void setDelayRl(int delayRl) {
		this.delayRl = delayRl;
	}

	public void setDelayRr(int delayRr) {
		this.delayRr = delayRr;
	}

	public void setEqs(List<EqSaveValue> eqs) {
		this.eqs = eqs;
	}

	@Override
	public String toString() {
		String str = "EqSaveValueList[\n";
		// Balance and delay values are left out of this text, and a null list gives an empty
		// bracket pair.
		if(this.eqs != null) {
			for(EqSaveValue f : this.eqs) {
				str += f + "\n";
			}
		}
		str += "]\n";
		return str;
	}
}
