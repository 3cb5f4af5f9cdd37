/*
 * Builds AdMob ad requests that are personalized only when the user's stored consent allows it.
 * The consent flag lives in the app's private SharedPreferences, named after the package, under a
 * key taken from string resources. setPersonalizedAdsConsent writes the flag, and createAdRequest
 * reads it through hasPersonalizedAdsConsent.
 */
package app.backup2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import gmin.app.notepad.free.R;

public class AdConsentHelper
{
	public AdRequest createAdRequest(Context ctxt)
	{
		// Stays null if building throws, so callers must handle a null request.
		AdRequest adRequest = null;

		try
		{
			AdRequest.Builder builder;
			if (hasPersonalizedAdsConsent(ctxt))
			{
				builder = new AdRequest.Builder();
			}
			else
			{
				// request non-personalized ads
				Bundle extras = new Bundle();
				// The "npa" extra set to "1" asks AdMob for non-personalized ads.
				extras.putString("npa", "1");
				builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}

			adRequest = builder.build();
		}
		catch (Exception ex)
		{
			// no ad request on failure
		}

		return adRequest;
	}

	public void setPersonalizedAdsConsent(Context ctxt, boolean value)
	{
		SharedPreferences sp = ctxt.getSharedPreferences(ctxt.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(ctxt.getString(R.string.appShPref_admobcns_eu), value);
		// commit writes synchronously, so a createAdRequest made right after already sees the new
		// value.
		ed.commit();
	}

	public boolean hasPersonalizedAdsConsent(Context ctxt)
	{
		SharedPreferences sp = ctxt.getSharedPreferences(ctxt.getPackageName(), Context.MODE_PRIVATE);
		// Defaults to false, so requests are non-personalized until consent is recorded.
		return sp.getBoolean(ctxt.getString(R.string.appShPref_admobcns_eu), false);
	}

}
