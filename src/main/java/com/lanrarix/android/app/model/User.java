/*
 * Wraps a user profile. It joins the name parts and defaults a missing login provider. It turns a
 * blank country into null and decides plus status from a flag and the plan expiry date.
 */
package com.lanrarix.android.app.model;

import com.google.common.base.Strings;

import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class User extends Model {
	public User(JSONObject j) {
		super(j);
	}

	/**
	 * Empty or missing parts are skipped and the space is only added between two parts: a last
	 * name of "Smith" alone gives "Smith", and neither part gives "".
	 */
	public String getName() {
		String first = getString("first_name");
		String last = getString("last_name");
		StringBuilder sb = new StringBuilder();
		if (first != null && first.length() > 0) {
			sb.append(first);
		}
		if (last != null && last.length() > 0) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(last);
		}
		return sb.toString();
	}

	public String getEmail() {
		return getString("email");
	}

	public String getLoginProvider() {
		String loginProvider = getString("provider");
		// A missing provider counts as "lanrarix".
		if (loginProvider == null) loginProvider = "lanrarix";
		return loginProvider;
	}

	public String getOperatorId() {
		return getString("operator_id");
	}
	
	public Date getPlanExpireAt() {
		return getDate("plan_expire_at");
	}
	
	public String getPaymentProvider() {
		return getString("payment_provider");
	}
	
	public String getCountry() {
		String country = getString("ip_country");
		if (Strings.isNullOrEmpty(country)) {
			country = null;
		}
		return country;
	}
	
	public boolean isPlusActive() {
		// Both the flag and a future expiry are needed. With no expiry date, Joda treats the null
		// as the current instant, which is not after the later now(), so the result is false.
		return getBoolean("plus_active") && new DateTime(getPlanExpireAt()).isAfter(DateTime.now());
	}
	
	public boolean isAutoRenewSubscription() {
		return getBoolean("auto_renew_subscription");
	}

	public boolean isAnonymous() {
		return false;
	}

}
