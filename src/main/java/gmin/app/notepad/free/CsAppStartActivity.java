/*
 * Shows a start screen with the app version, then runs a background worker that finishes startup
 * and hands over to MeasManagerActivity. onCreate asks for permissions and starts the worker. The
 * worker sends an ad-consent request and spins until onRequestPermissionsResult clears
 * permissionPending. It then creates and upgrades the database and its extra tables once, and
 * waits on consentState, which the consent callbacks move from 1 (request sent) or 2 (form
 * loading) to 3 (status saved). When the waits end it starts MeasManagerActivity with the
 * start_lang extra and finishes this screen; the worker and the callbacks share state through the
 * volatile fields.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import consent.ConsentSupport;

import app.backup2.AdConsentHelper;
import app.backup2.DatabaseSetup;
import app.backup2.NotepadDbHelper;
import app.backup2.PermissionHelper;

public class CsAppStartActivity extends Activity {
    /**
     * Opened in onCreate before the worker starts; the worker calls createDatabase and
     * upgradeSchema on it before initDatabase adds its own tables and default rows.
     */
    DatabaseSetup configStore = null;
    /**
     * Guards the one-time database setup in the worker: setup runs while this is 0 and it is
     * raised to 1 afterwards, so a second run of the worker on this instance skips it.
     */
    int startCount = 0;
    Runnable worker = null;
    /**
     * Created and started once in onCreate; onStart may try to start it again, and onDestroy
     * interrupts it if it is still alive.
     */
    Thread thread = null;
    /**
     * Built in the field initializer, so it is bound to the Looper of the thread that constructs
     * the activity; it is handed to PermissionHelper both for the request and for the result.
     */
    Handler handler  = new Handler();
    /**
     * Read from the start_lang extra; the worker replaces null with an empty string and passes it
     * on unchanged to MeasManagerActivity.
     */
    String startLang = null;
    Activity activity = this;
    /**
     * Written by showConsentForm and read by the worker's wait loops, which keep waiting while the
     * form is showing.
     */
    volatile ConsentForm consentForm;
    // read by the worker thread while it waits
    private volatile boolean permissionPending = false;
    /**
     * Consent progress shared between the consent callbacks and the worker: 0 means no request (ad
     * mode 0), 1 request sent, 2 form built and loading, 3 status saved. The worker waits only
     * while it is 1 or 2.
     */
    volatile int consentState;

//CONFIG. SUBROUTINES
    // ------- app parameters func -------
    private boolean insertDefaultConfig(String paramName, String defPrmValue) {
        // Only a missing key triggers an insert, so a value already stored, including one changed
        // later, is never replaced by the default. insertOrThrow lets any SQLException reach the
        // caller.
        ContentValues appConfig = DatabaseSetup.loadConfig(this);
        if (!appConfig.containsKey(paramName)) {
            String configTblName = this.getResources().getString(R.string.tbl_config);
            ContentValues newValues = new ContentValues();
            newValues.put(this.getResources().getString(R.string.tc_cfg_param_name), paramName);
            newValues.put(this.getResources().getString(R.string.tc_cfg_param_value), defPrmValue);
            // Each call opens its own helper and closes it after the single insert.
            SQLiteOpenHelper hlpr = new NotepadDbHelper(this.getApplicationContext());
            SQLiteDatabase wrDb = hlpr.getWritableDatabase();
            wrDb.insertOrThrow(configTblName, null, newValues);
            hlpr.close();
        }
        // Returns true on every path that does not throw, so callers get no failure signal from
        // the value.
        return true;
    }
//~ // ------- app parameters func

    // ------- app table subrtn -------------
    private boolean createTableIfMissing(String tblName, String tblCreateSql) {
        boolean isStatusok;
        SQLiteOpenHelper hlpr = new NotepadDbHelper(this.getApplicationContext());
        Cursor tmpCrsr;
        boolean tableExists = false;
        try {
            // Existence probe: a one-row query succeeds even when the table is empty, and throws
            // if the table cannot be queried, which leaves tableExists false.
            tmpCrsr = hlpr.getWritableDatabase().query(tblName, new String[]{"_id"}, ""
                    , new String[]{}, "", "", "", "1");
            try {
                // The cursor is only needed for the probe, so it is closed at once; a failure
                // while closing still counts the table as present.
                tmpCrsr.close();
            } catch (Exception e) {
            }
            tableExists = true;
        } catch (Exception ex) {
        }
        // Only a failed probe runs the CREATE statement, so an existing table keeps its columns
        // even if the SQL passed in has changed.
        if (!tableExists) {
            try {
                hlpr.getWritableDatabase().execSQL(tblCreateSql);
                isStatusok = true;
            } catch (Exception ex) {
                // A failing CREATE is reported through the false return rather than thrown;
                // initDatabase ignores the value.
                isStatusok = false;
            }
        } else {
            isStatusok = true;
        }
        // The helper is closed on both paths before returning.
        hlpr.close();
        return isStatusok;
    }
//~ // ------- app table subrtn

    // ------- AdMob alternative Consent control -------
    private void showConsentForm() {
        // If the resource string is not a well-formed URL, the builder receives null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(activity.getString(R.string.appShPref_prvplcy_url));
        } catch (MalformedURLException e) {
        }
        // Assigned before load() so that onConsentFormLoaded can reach it to call show().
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
                        // Shown only once loading completes; the worker's first wait loop ends
                        // when isShowing becomes true, and the second keeps it waiting while the
                        // form stays on screen.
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
        // Set right after load() starts, not from a callback; closing the form or an error leaves
        // it at 2, so the worker relies on its 12-second limit and the isShowing check.
        consentState = 2;
    }
    private void requestConsentInfo(Activity activity) {
        // Clears the form and the state; with ad mode 0 the method returns here, the state stays 0
        // and the worker skips its consent wait.
        consentForm = null;
        consentState  = 0;
        if (ConsentSupport.getAdMode(activity) == 0) return;

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        // Marked before the request goes out, so the worker, which continues once this call
        // returns, waits for the answer for up to 12 seconds.
        consentState  = 1;
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                AdConsentHelper adConsentHelper = new AdConsentHelper();
                // Inside the EEA or with an unknown location, a stored choice is saved and the
                // state set to 3, while UNKNOWN opens the form; outside it, personalized ads are
                // saved as consented and the state becomes 3.
                if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case NON_PERSONALIZED:
                            adConsentHelper.setPersonalizedAdsConsent(activity, false);
                            consentState = 3;
                            break;
                        case PERSONALIZED:
                            adConsentHelper.setPersonalizedAdsConsent(activity, true);
                            consentState = 3;
                            break;
                        case UNKNOWN:
                            // showConsentForm moves consentState to 2; the form's own callbacks
                            // never set 3.
                            showConsentForm();
                            break;
                    }
                } else {
                    adConsentHelper.setPersonalizedAdsConsent(activity, true);
                    consentState = 3;
                }
            }

            // No state change here, so a failed update keeps the state at 1 and the worker waits
            // out its full 12-second timer.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }
//~ // ------- AdMob alternative Consent control

//  INIT DATABASE SUBROUTINE
    private void initDatabase() {
        // Every default goes through insertDefaultConfig, so running initDatabase on each start
        // adds only keys that are still missing.
        this.insertDefaultConfig(getResources().getString(R.string.appCfg_distanceUnitCategory), "M");
    // ------- create additional tables -------
        String tblName;
    // TBL PHOTODIMENS
        tblName = this.getResources().getString(R.string.db_tbl_photodimens);
        // Runs only when the probe in createTableIfMissing fails, so editing these columns affects
        // new databases but not existing ones.
        String createTblSql = "CREATE TABLE " + tblName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + this.getResources().getString(R.string.tc_pd_photo_id) + " INTEGER DEFAULT -1,"
            + this.getResources().getString(R.string.tc_pd_dimention_text) + " TEXT DEFAULT '',"
            + this.getResources().getString(R.string.tc_pd_units_text) + " TEXT DEFAULT '',"
            + this.getResources().getString(R.string.tc_pd_start_x) + " INTEGER DEFAULT -1,"
            + this.getResources().getString(R.string.tc_pd_start_y) + " INTEGER DEFAULT -1,"
            + this.getResources().getString(R.string.tc_pd_end_x) + " INTEGER DEFAULT -1,"
                + this.getResources().getString(R.string.tc_pd_end_y) + " INTEGER DEFAULT -1"
                + " )";
        this.createTableIfMissing(tblName, createTblSql);
    // TBL COLOR
        tblName = this.getResources().getString(R.string.db_tbl_color);
        // Like the dimension table, built only when the table is absent; the parent note id
        // defaults to -1 and the three integer colour columns to 0.
        createTblSql = "CREATE TABLE " + tblName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + this.getString(R.string.tc_color_parent_noteId) + " INTEGER DEFAULT -1,"
            + this.getString(R.string.tc_color_name) + " STRING DEFAULT '',"
            + this.getString(R.string.tc_color_desc) + " STRING DEFAULT '',"
            + this.getString(R.string.tc_color_hue_color) + " INTEGER DEFAULT 0,"
            + this.getString(R.string.tc_color_subhue_color) + " INTEGER DEFAULT 0,"
            + this.getString(R.string.tc_color_brigh_color) + " INTEGER DEFAULT 0 )";
        this.createTableIfMissing(tblName, createTblSql);
    //~ // ------- create additional tables

    // ------- insert additional record into TBL-CONFIG -------
        this.insertDefaultConfig(getResources().getString(R.string.appCfg_distanceUnit), "0");
        // default period between repeated alert Notifications
        this.insertDefaultConfig(getResources().getString(R.string.appCfg_alertPeriodMs), "15000");
        // Initial value for elapsed milliseconds since Last Beep
        this.insertDefaultConfig( getResources().getString(R.string.shPref_lastAlertBeepMs), "0");
    //~ // ------- insert additional record into TBL-CONFIG

        DatabaseSetup.relocateBackupPath(activity);

    } //~ initDatabase
//~ INIT DATABASE SUBROUTINE

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent has no start_lang extra; the worker turns that into an empty string
        // before forwarding it.
        this.startLang = this.getIntent().getStringExtra("start_lang");
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app_start_activity);

        // app-version to TextView
        PackageManager manager = activity.getPackageManager();
        if (manager!=null) {
            try {
                // инфа о программе
                PackageInfo info = manager.getPackageInfo(
                        activity.getPackageName(), 0);
                TextView appVerTxtv = this.findViewById(R.id.label2);
                // Shows the installed versionName prefixed with v; a NameNotFoundException leaves
                // the label as laid out.
                appVerTxtv.setText("v" + info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

//STAGE 0. ONCREATE(). QUICK PARALLEL THREADS
        //
        // Prepare connection to Db
        this.configStore = new DatabaseSetup(activity);
        int permReqId = 0;
        // The worker holds off the database setup until this flag is cleared.
        // onRequestPermissionsResult clears it on every result code.
        this.permissionPending = PermissionHelper.requestPermissions(this, this.handler, permReqId);
        //
        if (this.worker == null) {
            // The worker is built only if none exists yet, and the thread below is created only
            // for a new worker.
            this.worker = new Runnable() {
                public void run() {
                    // Send consent info request; the answer arrives asynchronously
                        requestConsentInfo(activity); // Load Consent stuff
                    // Start time for the timing check after the setup steps.
                    long startMs = System.currentTimeMillis();

                    //Wait end of Permissions dialog, USER INTERACT
                    while (permissionPending) { // ! no sleep
                    }
                    // A refused permission has closed the screen: nothing is set up or opened.
                    if (isFinishing()) return;
                    // One-time setup whose order matters: the base database must exist and be
                    // upgraded before initDatabase adds tables and config rows.
                    if (startCount == 0) {
                        // check Intent.Extra: START_LANGUAGE
                        if (startLang == null) {
                            startLang = "";
                        }
                        //
                        // Check Config Exists; Create if not
                        configStore.createDatabase(activity); //force createIfNo
                        configStore.upgradeSchema(activity);
                        //
                        // INIT DB for another Tables
                        initDatabase();
                        //
                        startCount++;
                    }
                    if (System.currentTimeMillis() - startMs < 1*1000) {
                        try {
                            Thread.sleep(100 - (System.currentTimeMillis() - startMs));
                        } catch (Exception ex) {
                        }
                    }
                    // consent form timer, up to 12 s
                    if ( (consentState == 1)
                            || (consentState == 2) ) {
                        // Phase one polls every 100 ms for up to 12 s until the form is on screen
                        // or consentState reaches 3; for example, a status saved after 400 ms ends
                        // the wait at the next poll.
                        long waitStartMs = System.currentTimeMillis();
                        while ( !((consentForm!=null)
                                && (consentForm.isShowing()))
                                && (System.currentTimeMillis()-waitStartMs < 12*1000) ) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                            }
                            if (consentState == 3) {
                                break;
                            }
                        }
                        // Phase two has no time limit: it keeps the main screen from opening while
                        // the consent form is still showing.
                        while ( (consentForm!=null)
                                && (consentForm.isShowing()) ) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Hands over to the main screen with the language extra; startActivity and
                    // finish are called from this worker thread.
                    Intent intent = new Intent(CsAppStartActivity.this, MeasManagerActivity.class);
                    intent.putExtra("start_lang", startLang);
                    // With FLAG_ACTIVITY_REORDER_TO_FRONT, an instance of MeasManagerActivity
                    // already in the task is brought forward instead of a new one being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    //
                    // Load MainMenu
                    startActivity(intent);
                    // Close Activity
                    finish();

                }
            };

            //CREATE THREAD
            if (thread==null) {
                // Started right after creation; onStart runs later in the lifecycle and finds an
                // already-started thread.
                thread = new Thread(worker);
                //SHUTDOWN only in onDestroy()
                thread.start();
            }
        }
//~ STAGE 0. ONCREATE(). QUICK PARALLEL THREADS
    } // ~onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //
        if ((thread != null) && (thread.isAlive())) {
            // An interrupt cuts short a pending Thread.sleep; the catch blocks swallow it and the
            // loops go on checking their conditions.
            thread.interrupt();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int resultCode = PermissionHelper.handlePermissionResult(this, handler, requestCode, permissions, grantResults);
        // Result code 1 closes the screen. Every code releases the worker, which ends once the
        // screen is finishing.
        if (1 == resultCode) {
            finish();
        }
        // Cleared last, so when code 1 applies, isFinishing() is already true by the time the
        // worker leaves its spin loop.
        permissionPending = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // start the worker if the permission dialog has finished and it is not running
        if (!permissionPending
                && !((thread.getState() == Thread.State.RUNNABLE)
                || (thread.getState() == Thread.State.WAITING)
                || (thread.getState() == Thread.State.TIMED_WAITING)
                || (thread.getState() == Thread.State.BLOCKED))
                ) {
            // Thread.start on a Thread that was already started throws
            // IllegalThreadStateException, which this catch turns into finish(); the state check
            // lets this run only when the permission flag is clear and the worker is not in a live
            // state.
            try {
                thread.start();
            } catch (Exception ex) {
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
} // ~CsAppStartActivity
