/*
 * Thrown when a purchase cannot begin; the message carries the reason.
 */
package com.lanrarix.android.app.billing;

public class BillingException extends Exception {

  public BillingException(String message) {
    super(message);
  }
}
