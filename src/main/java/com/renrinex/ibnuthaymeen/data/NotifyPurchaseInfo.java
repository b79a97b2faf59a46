/*
 * Immutable serializable pair of an id string and a purchased flag, both fixed in the constructor
 * and only readable afterwards.
 */
package com.renrinex.ibnuthaymeen.data;

import java.io.Serializable;

public class NotifyPurchaseInfo implements Serializable {
	private String id;
	private boolean isPurchased;

	public NotifyPurchaseInfo(String id, boolean isPurchased) {
		this.id = id;
		this.isPurchased = isPurchased;
	}

	public String getId() {
		return id;
	}

	public boolean isPurchased() {
		return isPurchased;
	}
}
