package com.lanrarix.android.app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class GoogleAccountUtils {
	
	  private static String mCurrentUser = null;
	  
	  /**
	   * Saves the name of the Google account of the user.
	   *
	   * @param ctx the context calling this method
	   * @param accountName the name of the account
	   */
	  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	  public static void setAccountName(Context ctx, String accountName) {
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	    editor.putString("google_account_name", accountName);
	    // apply writes asynchronously on Gingerbread and later; older platforms fall back to a
	    // blocking commit.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	      editor.apply();
	    } else {
	      editor.commit();
	    }
	    // The static copy lasts only for the life of this process.
	    mCurrentUser = accountName;
	  }

}
