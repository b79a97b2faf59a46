/*
 * Models a user's purchase records for both Gson and Firebase Realtime Database mapping. A User
 * holds a map from string keys to PurchaseInfo entries, and each entry carries a transaction id,
 * an order id, a platform type and a numeric date. Gson uses the SerializedName keys, while
 * Firebase uses the PropertyName keys placed on both fields and accessors, so the snake_case names
 * match on either path.
 */
package com.renrinex.ibnuthaymeen.data;

import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class User implements Serializable {
	@SerializedName("purchases")
	private HashMap<String,PurchaseInfo> purchases;

	/**
	 * Starts with an empty map, so a newly created User can be filled with purchases without a
	 * null check.
	 */
	public User() {
		purchases=new HashMap<>();
	}

	public HashMap<String,PurchaseInfo> getPurchases() {
		return purchases;
	}

	public void setPurchases(HashMap<String,PurchaseInfo> purchases) {
		this.purchases = purchases;
	}

	public static class PurchaseInfo implements Serializable{
		/**
		 * Constants for the type field: "a" marks an Android purchase and "i" marks an iOS one.
		 */
		public static final String TYPE_ANDROID="a";
		public static final String TYPE_IOS="i";
		@PropertyName("transaction_id")
		@SerializedName("transaction_id")
		private String transactionId;
		@PropertyName("order_id")
		@SerializedName("order_id")
		private String orderId;
		@PropertyName("type")
		@SerializedName("type")
		private String type;
		@PropertyName("date")
		@SerializedName("date")
		private double date;

		/**
		 * The empty public constructor lets Firebase build instances before it fills them through
		 * the setters.
		 */
		public PurchaseInfo() {
		}

		public PurchaseInfo(String transactionId, String orderId, String type, double date) {
			this.transactionId = transactionId;
			this.orderId = orderId;
			this.type = type;
			this.date = date;
		}

		@PropertyName("transaction_id")
		public String getTransactionId() {
			return transactionId;
		}

		@PropertyName("transaction_id")
		public void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}

		@PropertyName("order_id")
		public String getOrderId() {
			return orderId;
		}

		@PropertyName("order_id")
		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		@PropertyName("type")
		public String getType() {
			return type;
		}

		@PropertyName("type")
		public void setType(String type) {
			this.type = type;
		}

		@PropertyName("date")
		public double getDate() {
			return date;
		}

		@PropertyName("date")
		public void setDate(double date) {
			this.date = date;
		}
	}
}
