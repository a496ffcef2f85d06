/*
 * Unchecked subtype of LanrarixException, built only through the implicit no-argument constructor.
 */
package com.lanrarix.android.app.exception;

public class LoggedOutException extends LanrarixException {

}
