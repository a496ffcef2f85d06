/*
 * A User that reports no plan expiry, no active plus and anonymous, while other fields still come
 * from its JSON.
 */
package com.lanrarix.android.app.model;

import java.util.Date;

import org.json.JSONObject;

public class AnonymousUser extends User {

	public AnonymousUser(JSONObject json) {
		super(json);
	}

	@Override
	public Date getPlanExpireAt() {
		return null;
	}


	public boolean isPlusActive() {
		return false;
	}

	public boolean isAnonymous() {
		return true;
	}

}
