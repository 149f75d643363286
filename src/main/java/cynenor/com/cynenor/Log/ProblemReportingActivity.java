package cynenor.com.cynenor.Log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cynenor.com.cynenor.R;

import java.io.File;
import java.util.Date;

/**
 *
 * This activity facilitates creation of a problem report.
 * <p>
 * Tapping the email button saves and zips the collected logs, then pops up
 * a chooser asking the user to pick an application to email them with.
 *
 */
public class ProblemReportingActivity extends Activity {
    private static final String TAG = "ProblemReporting";

    private ExportLogsTask logTask;
    private Button emailButton = null;
    private Button diagnosticsButton = null;
    private Button clearCacheButton = null;
    private LinearLayout tapTarget;
    private int tapCount;
    private long lastTapTime;

    private ProgressDialog progressDialog = null;
    private Dialog zipErrorDialog = null;
    
    /**
     * Set by onPreExecute and cleared on completion or when the wait dialog is cancelled, all on
     * the UI thread; finishReport sends the email only while it is still true.
     */
    private boolean emailRequested=false;
    private String appVersion = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.problem_reporting);

        emailButton = (Button) findViewById(R.id.button_emailreport);
        diagnosticsButton = (Button) findViewById(R.id.button_diagnostics);
        clearCacheButton = (Button) findViewById(R.id.button_clear_cached_files);

        // Hide diagnostic buttons
        diagnosticsButton.setVisibility(View.GONE);
        clearCacheButton.setVisibility(View.GONE);
        tapTarget = (LinearLayout) findViewById(R.id.layout);
        
        // Get the Application Version using the PackageManager.
	 	appVersion = getAppVersion(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are attached on every start. Each call replaces the previous listener, so none
        // is registered twice.
        setupListeners();
    }

    private void setupListeners() {
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is made for each tap, because an AsyncTask instance can run only
                // once.
                logTask = new ExportLogsTask();
                logTask.execute();
            }
        });

        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Toast toast =
                        Toast.makeText(getApplicationContext(), "Cached file removed.",
                                Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // Taps cycle in groups of eight. The first seven raise the count and record the time of
        // the latest tap, and the eighth resets both to zero.
        tapTarget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// count taps on the layout and reset the counter after seven
            	if( tapCount < 7) {    
            		lastTapTime = System.currentTimeMillis();
            		tapCount ++;
            	}
            	else if ( tapCount == 7){
            		if(System.currentTimeMillis() - lastTapTime < 500){
            		}
            		tapCount = 0;
            		lastTapTime = 0;
            	} else {
            		tapCount = 0;
            		lastTapTime = 0;
            	}
            }
        });
    }

    /**
     * Wrap super's showDialog() into a try/catch so that a failure
     * to show the dialog does not crash the activity.
     */
    public void showDialogSafely(int dialog) {
        try {
            super.showDialog(dialog);
        } catch (Exception e) {
            // Suppress the exception.
            e.printStackTrace();
        }
    }
    
    /**
	 * This function gets the app version being used.
	 * 
	 */
    public String getAppVersion(Context c){
		// This fallback label is returned unchanged when the package lookup fails.
		String version = "\u672a\u77e5\u7248\u672c";
        try {
        	PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
    	return version;
		
	}
    
    private void sendReportEmail() {
		Date date = new Date();
    	// The subject reads "Cynenor <version>-<Date.toString()>", with the date in the
    	// device's default time zone.
    	String emailSubject = "Cynenor "+appVersion+"-"+ date.toString();
        String emailTxt =
                "Please describe the problem, the approximate time the problem occurred, and any steps to help us reproduce the problem:";

        // Send the email
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setType("message/rfc822");
            // The zip path is read from the collector after prepareLogs has run. If external
            // storage was never mounted, it is still empty and no URI can be made for it. The
            // zip is offered through the app's FileProvider, as file:// URIs throw from API 24.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", new File(LogCollector.getInstance().getZipPath())));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@support.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, emailTxt);
            // A failure to launch the chooser is only logged, and the user sees nothing.
            startActivity(Intent.createChooser(sendIntent, "report attached"));
        } catch (Exception e) {

            Log.e(TAG, "Unable to email logs " + e.toString());
        }
		
	}
    
    /**
     * Inner class to generate logs.
     * Implements {@link AsyncTask#doInBackground} to save the logs
     * and zip them.
     * <p>
     * Implements {@link AsyncTask#onPostExecute} to email the zipped logs
     * and perform clean up operations.
     * <p>
     *
     */
    private class ExportLogsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Generate logs .
         */
        @Override
        protected Void doInBackground(Void... args) {
            // This runs on a worker thread, so saving and zipping stay off the UI thread.
            return prepareLogs(args);
        }


        /**
         * On Post execute start the intent
         * to send emails.
         */
        @Override
        protected void onPostExecute(Void result) {
            // This runs on the UI thread after prepareLogs returns, so the zip is complete before
            // the email intent starts.
            finishReport(result);
        }

        @Override
        protected void onPreExecute() {
            // Id 0 is the wait dialog built in onCreateDialog. Set before it shows, so a cancel
            // clears it for good.
            emailRequested = true;
            showDialogSafely(0);
        }

        /**
         * Finally clean up UI resources, and do an intent to start the share logs
         * page.
         * @param i unused
         */
        protected void finishReport(Void i) {

            if(emailRequested){
              Log.i(TAG, "Sending intent for emailing logs..");
               sendReportEmail();
            }

             // removeDialog is used rather than dismiss so that the next report rebuilds the
             // dialog through onCreateDialog.
             removeDialog(0);
             progressDialog = null;  // Reset
             emailRequested=false;
        }

        protected Void prepareLogs(Void... args) {
        	LogCollector.getInstance().saveLogs(appVersion,"0.0");
        	Log.i(TAG, "Saving logs to disk and zipping..." );
        	
            return null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
        case 0: // wait dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Waiting");
            progressDialog.setIndeterminate(true);
            // Cancelling closes the dialog and clears emailRequested but does not stop the
            // background saving, so finishReport then skips the email.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    // handle cancel
                    removeDialog(0);
                    emailRequested = false;
                    progressDialog = null; // Reset
                }
            });
            dialog = progressDialog;
            break;

        case 1: // zip error dialog
            Log.i(TAG, "onCreateDialog: ID = ZIP_ERROR");
            // This dialog is not cancelable, so only the OK button closes it.
            zipErrorDialog = new AlertDialog.Builder(this).setMessage("zipped error")
                    .setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                    .create();
            dialog = zipErrorDialog;
            break;

        default:
            dialog = null;
        }
        return dialog;
    }

}
