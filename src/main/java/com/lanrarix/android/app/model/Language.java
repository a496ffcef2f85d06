/*
 * Content languages; Model.getLocalized reads the "en" key for EN and "ar" for any other value.
 */
package com.lanrarix.android.app.model;

public enum Language {
	AR, EN;
}
