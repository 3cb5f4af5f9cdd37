/*
 * Serves as the app's start screen. onCreate applies the saved theme, picks a landscape or
 * portrait layout and wires four buttons that open the note list, tasks, settings and search
 * screens for a result. Unless the launching intent carries "scs" equal to 1, it also checks
 * consent and initializes Mobile Ads. checkConsent either calls showConsentForm or calls
 * saveConsent, which writes one boolean to the package-named preferences. The static launchVersion
 * holds the theme index read in onCreate, and onStart relaunches the activity when the current
 * index differs from it.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import gmin.app.notepad.free.rmd.AlarmAudioService;
import gmin.app.notepad.free.rmd.ReminderService;

import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.gms.ads.MobileAds;

import consent.ConsentSupport;

import app.backup2.PermissionHelper;
import app.backup2.ThemeUtils;

public class MainActivity extends Activity {
	/**
	 * Theme index captured in onCreate. Because it is static, every instance of this class shares
	 * it, and onStart relaunches when the stored theme no longer matches it.
	 */
	private static int launchVersion=0;
	/**
	 * Set from the launch intent. When true, onCreate skips both the consent check and ad
	 * initialization.
	 */
	private boolean suppressConsent = false;
	private Activity activity = this;
	/**
	 * Passed to PermissionHelper. Its own callback returns false for every message.
	 */
	Handler handler=new Handler(new Handler.Callback() {	
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});
	
	ConsentForm consentForm;	
	/**
	 * Builds a form that offers both personalized and non-personalized ads and shows it once
	 * loading finishes. If the privacy URL resource is malformed, the builder receives a null URL.
	 */
	private void showConsentForm() {
		URL privacyUrl = null;
		try {
			privacyUrl = new URL(activity.getString(R.string.appShPref_prvplcy_url));
		} catch (MalformedURLException e) {}
		// consentForm must be a field because the anonymous listener calls back into it. It is
		// assigned here, before load() is called.
		consentForm = new ConsentForm.Builder(activity, privacyUrl)
		        .withListener(new ConsentFormListener() {
		            @Override
		            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		            }
		            @Override
		            public void onConsentFormError(String errorDescription) {
		            }
		            @Override
		            public void onConsentFormLoaded() {
		            	// The form is displayed only from this load callback, after load() at the
		            	// end of showConsentForm has completed.
		            	consentForm.show();
		            }
		            @Override
		            public void onConsentFormOpened() {
		            }
		        })
		        .withPersonalizedAdsOption()
		        .withNonPersonalizedAdsOption()
		        .build();

		consentForm.load();
	}
	private void checkConsent(final Activity host) {
		// An ad mode of 0 skips the request entirely, so nothing is saved to preferences.
		if (ConsentSupport.getAdMode(activity) == 0) return;
		ConsentInformation consentInformation = ConsentInformation.getInstance(host);
		String[] publisherIds = {"pub-0000000000000000"};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
		    @Override
		    public void onFailedToUpdateConsentInfo(String errorDescription) {
		    }
		    @Override
		    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		    	// When the location is known to be outside the EEA, the status is not consulted
		    	// and personalized consent is saved below. Inside the EEA, or when the location is
		    	// unknown, the status decides.
		    	boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(host).isRequestLocationInEeaOrUnknown();
		    	if(isRequestLocationInEeaOrUnknown) {
		    		switch(consentStatus) {
			    		// UNKNOWN defers to the form and writes nothing here. PERSONALIZED saves
			    		// true and NON_PERSONALIZED saves false.
			    		case UNKNOWN : showConsentForm(); return;
			    		case PERSONALIZED : saveConsent(activity, true); return;
			    		case NON_PERSONALIZED : saveConsent(activity, false); return;
			    		default: return;
		    		}    		
		    	}
		    	saveConsent(activity, true);
		    }
		});		
	}
	/**
	 * Stores the consent choice under the appShPref_admobcns_eu key in the preferences file named
	 * after the package. commit() writes synchronously before returning.
	 */
	private void saveConsent(Context act, boolean b) {
		SharedPreferences p = act.getSharedPreferences(act.getPackageName(), 0);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean(act.getString(R.string.appShPref_admobcns_eu), b);
		e.commit();		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		// Read after applyTheme so that onStart can detect a theme change made on another screen.
		launchVersion = ThemeUtils.getThemeIndex(getApplicationContext());	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An "scs" extra of 1 suppresses consent and ads. A missing extra defaults to 0.
		if(getIntent()!=null)
			if(getIntent().getIntExtra("scs", 0)==1) suppressConsent = true;
		// Orientation is read once here: main_h serves landscape, and main_v serves every other
		// orientation.
		setContentView(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?
				   R.layout.main_h:R.layout.main_v);     
  
        if(!suppressConsent) {
	        checkConsent(activity);
	        MobileAds.initialize(activity, data -> {});
        }
      
        Button btn;
        
        btn=findViewById(R.id.notes);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), MeasManagerActivity.class);		
				intent.putExtra("pi", -1);
				// The request codes come from integer resources. onActivityResult only forwards to
				// super, so results from these four screens have no effect here.
				startActivityForResult(intent, getResources().getInteger(R.integer.NOTE_LIST_ACTIVITY_ID));
			}
        });

        btn=findViewById(R.id.tasks);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), ToDoTasksActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.TASKS_ACTIVITY_ID));
			}
        });
 
        btn=findViewById(R.id.cfg);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), AppConfigActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.APPCFG_ACTIVITY_ID));
			}
        });
        
        btn=findViewById(R.id.search);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), SearchAct.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_ACTIVITY_ID));				
			}
		});

        // Permission results come back through onRequestPermissionsResult, which forwards them to
        // PermissionHelper with the same handler.
        PermissionHelper.requestPermissions(activity, handler, 0);
        // Runs on every onCreate, including the relaunch triggered by a theme change.
        ReminderService.scheduleDailyAlarm(activity);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.handlePermissionResult(activity, handler, requestCode, permissions, grantResults);
	}
    @Override
	protected void onStart() {
		super.onStart();
		// Clears the "alen" flag in the package-named preferences before startAlarm is called, on
		// every start.
		SharedPreferences appSharedPrefs=getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor e=appSharedPrefs.edit();
		e.putBoolean("alen", false);
		e.commit();
		AlarmAudioService.startAlarm(activity);
		
		// theme changed meanwhile: restart to apply it
		if(launchVersion!=ThemeUtils.getThemeIndex(getApplicationContext())) {
            // finish() followed by starting a fresh instance makes onCreate run again, which
            // reapplies the theme and refreshes launchVersion. The fade pair replaces the default
            // transition animation.
            finish();
            startActivity(new Intent(activity, this.getClass()));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly and consumes the event. Every other key goes to the
        // default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK) {           
        	this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
