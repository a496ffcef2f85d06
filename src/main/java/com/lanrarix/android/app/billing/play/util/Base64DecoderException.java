package com.lanrarix.android.app.billing.play.util;

/**
 * Exception thrown by the Base64 decoder.
 */
public class Base64DecoderException extends Exception {
	/**
	 * Checked exception, so every caller of the decoder must catch or declare it.
	 */
	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}
}
