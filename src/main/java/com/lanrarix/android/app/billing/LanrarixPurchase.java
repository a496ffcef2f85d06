/*
 * An immutable record of one purchase: its ids, price text, purchase time and signature.
 */
package com.lanrarix.android.app.billing;

import java.util.Date;

public class LanrarixPurchase {
  public final String lanrarixId;
  public final String purchaseId;
  public final String price;
  public final Date purchaseDate;
  public final String signature;

  public LanrarixPurchase(String lanrarixId, String purchaseId, String price, long purchaseDate, String signature) {
    this.lanrarixId = lanrarixId;
    this.purchaseId = purchaseId;
    this.price = price;
    // The time arrives as milliseconds since the epoch and is wrapped in a Date.
    this.purchaseDate = new Date(purchaseDate);
    this.signature = signature;
  }
}
