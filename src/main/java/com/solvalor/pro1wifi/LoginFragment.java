/*
 * Login screen fragment that loads saved credentials from preferences and checks them against the
 * server on a background task. It then replaces itself with the control web view, a device-adding
 * screen or a sign-in screen. Auto-login runs only the first time a view is created in a process,
 * guarded by Application's hasFlippedToControl flag. onClick sends the new-user and submit buttons
 * through the same login path, turns a tap on the version text into a send intent carrying the log
 * file, and handles logout by clearing the stored credentials.
 */
package com.solvalor.pro1wifi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvalor.widgets.BusyIndicator;

import dataTypes.URLs;

import java.io.File;
import java.io.IOException;

import networkServices.API;
import networkServices.networkManager;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private String username = null;
    private String password = null;
    private String token = null;
    private BusyIndicator busy = null;
    private View busyLayout = null;
    private String tipId = null;
    private TextView logoutLink = null;
    /**
     * True between onStart and onStop. transitionToSignInFragment commits only while this is set,
     * so a login result that arrives while the fragment is stopped leaves the screen in place.
     */
    private  boolean isStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // tipId defaults to "". When it is non-empty, the authenticated route opens the
        // notification URL instead of auto-login.
        tipId = args.getString("tipId", "");
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        AppDelegate.myLog("creating LoginFragment");

        TextView version = (TextView) view.findViewById(R.id.versionText);
        version.setText("Version: " + getVersionName());

        view.findViewById(R.id.fragment_login_NewUserButton).setOnClickListener(this);
        view.findViewById(R.id.fragment_login_SubmitButton).setOnClickListener(this);

        logoutLink = (TextView) view.findViewById(R.id.logoutLink);
        logoutLink.setOnClickListener(this);

        busy = (BusyIndicator) view.findViewById(R.id.progressSpinner);
        busyLayout = view.findViewById(R.id.busyLayout);

        version.setOnClickListener(this);

        // Credentials are read on every view creation, so the fields hold the latest saved values,
        // or "" when none are stored.
        SharedPreferences prefs = Application.getPreferences();
        username = prefs.getString(Application.getPrefKey(R.string.username_pref), "");
        password = prefs.getString(Application.getPrefKey(R.string.password_pref), "");

        // attempt to skip login screen and head right to the control panel automatically the first time around, if possible
        if (!Application.isHasFlippedToControl() &&
                !TextUtils.isEmpty(username) &&
                !TextUtils.isEmpty(password)) {
            // The flag is set before the asynchronous login starts, so a recreated view cannot
            // start a second auto-login.
            Application.setHasFlippedToControl(true);
            loginAndGo(username, password, false);
        }

        // Set unconditionally, so auto-login is attempted at most on the first view creation per
        // process, even if credentials are saved later.
        Application.setHasFlippedToControl(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // we have credentials saved, so show logout link
            logoutLink.setVisibility(View.VISIBLE);
        }

        // Every resume restarts the manager loop, clears the wanted stat and forgets saved tstat
        // networks. The cast below assumes the host activity is MainActivity.
        networkManager.getInstance(Application.getAppContext()).startLoop();

        networkManager.getInstance(Application.getAppContext()).setWantedStat(null);
        Application.forgetOldStatNetworks(); // remove any stats we know about so that they don't get auto-connected to

        ((MainActivity)getActivity()).setPastPointOfNoReturn(false);
    }

    /**
     * Scales the integer version code down by 100; for example, 215 becomes 2.15. Returns 0 if the
     * package lookup fails.
     */
    private float getVersionCode() {
        float versionCode = 0;

        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
            versionCode = pinfo.versionCode / 100f;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Falls back to "0.0" only when the lookup throws; onCreateView shows the result as "Version:
     * x".
     */
    private String getVersionName() {
        String versionName = "0.0";

        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);

            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }


    /**
     * An empty username or password skips the network and opens the sign-in screen as
     * unauthenticated, passing addNew through. Otherwise the credentials go to API.checkLogin off
     * the main thread, with the busy overlay shown during the call.
     */
    public void loginAndGo(final String username, final String password, final boolean addNew) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            transitionToSignInFragment(false, addNew);

            return;

        } else {
            new AsyncTask<String, Void, String>() {
                private String name = "";
                private String passwd = "";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    busy.startShowingBusyIndicator();
                    busyLayout.setVisibility(View.VISIBLE);
                }

                @Override
                protected String doInBackground(String... params) {
                    String token = null;

                    // Exactly two non-empty parameters are required; otherwise the null token
                    // sends the user to sign-in. The name is kept so onPostExecute can build the
                    // auto-login URL.
                    if (params.length == 2 &&
                            !TextUtils.isEmpty(params[0]) && !TextUtils.isEmpty(params[1])) {
                        name = params[0];
                        passwd = params[1];

                        token = API.checkLogin(name, passwd);
                    }

                    return token;
                }

                @Override
                protected void onPostExecute(String token) {
                    busy.stopShowingBusyIndicator();
                    busyLayout.setVisibility(View.GONE);

                    // An empty token leads to SignInFragment. A token with addNew leads to
                    // ThermoFragment through the authenticated-and-adding route, without passing
                    // the token on. A token without addNew opens the WebFragment control panel.
                    if (TextUtils.isEmpty(token)) {
                        transitionToSignInFragment(false, addNew);
                    } else {
                        if (addNew) {
                            transitionToSignInFragment(true, true);
                        }

                        else {
                            showControlPanel(name, token);
                        }
                    }
                }
            }.execute(username, password);
        }

    }

    /**
     * Unlike transitionToSignInFragment, this does not check isStarted and uses
     * commitAllowingStateLoss, so it still commits after state has been saved. It only skips when
     * no fragment manager is available.
     */
    private void showControlPanel(String username, String token) {
        Fragment nextFragment = getFragmentForNextScreen(true, false, username, token);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.setCustomAnimations(R.animator.flip_right_in, R.animator.flip_right_out, R.animator.flip_right_in, R.animator.flip_right_out);
            ft.replace(R.id.main_activity, nextFragment, nextFragment.getClass().getName());
            ft.addToBackStack(nextFragment.getClass().getName());
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Adding a device uses the slide animations, and every other route uses the flip animations.
     * The entry goes on the back stack under the class name, so pressing back returns here.
     */
    private void transitionToSignInFragment(boolean authenticated, boolean addingNewStat) {
        Fragment nextFragment = getFragmentForNextScreen(authenticated, addingNewStat, null, null);

        if ((getFragmentManager() != null) && isStarted) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (addingNewStat) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
            } else {
                ft.setCustomAnimations(R.animator.flip_right_in, R.animator.flip_right_out, R.animator.flip_right_in, R.animator.flip_right_out);
            }

            ft.replace(R.id.main_activity, nextFragment, nextFragment.getClass().getName());
            ft.addToBackStack(nextFragment.getClass().getName());
            ft.commit();
        }
    }

    /**
     * Authenticated and not adding gives a WebFragment with a url argument. Authenticated and
     * adding gives a ThermoFragment with empty arguments. Anything unauthenticated gives a
     * SignInFragment with addNew.
     */
    private Fragment getFragmentForNextScreen(boolean authenticated, boolean addingNew, String username, String token) {
        String url;
        Bundle args = new Bundle();

        Fragment nextFrag;

        if (authenticated && !addingNew) {
            nextFrag = new WebFragment();

            if (TextUtils.isEmpty(tipId)) {
                url = URLs.getInstance().getAutologinUrl();

                // The auto-login URL ends with username/token; for example, the base URL followed
                // by "user1/abc123".
                url += (username + "/" + token);
            } else {
                // tipId is substituted into the notification format; username and token are not
                // used on this path.
                url = String.format(URLs.getInstance().notificationEndpointFormat(), tipId);
            }

            args.putString("url", url);

        } else if (authenticated) { // adding another device
            nextFrag = new ThermoFragment();
        } else { // this login failed, needs password
            nextFrag = new SignInFragment();

            args.putBoolean("addNew", addingNew);
        }

        nextFrag.setArguments(args);

        return nextFrag;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both buttons use the credentials loaded from preferences. Without saved credentials,
        // either button opens the sign-in screen, and the new-user button sets addNew.
        if (R.id.fragment_login_NewUserButton == id) {
            loginAndGo(username, password, true);
        }

        else if (R.id.fragment_login_SubmitButton == id) {
            loginAndGo(username, password, false);
        }

        else if (R.id.versionText == id) {
            Log.d("debug", "version clicked");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "log File");
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Your log file");

            try {
                File logFile = AppDelegate.getLogFile();
                Uri logUri = Uri.parse("file://" + logFile.getAbsolutePath());

                if (logUri != null) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            startActivity(emailIntent);

        }

        else if (R.id.logoutLink == id) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Logout?");
                builder.setMessage("Are you sure you want to logout?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the credentials are removed before the
                        // fields are nulled and the link is hidden. After that, button taps go
                        // straight to the sign-in screen.
                        SharedPreferences.Editor prefs = Application.getPreferences().edit();

                        prefs.remove(Application.getPrefKey(R.string.username_pref));
                        prefs.remove(Application.getPrefKey(R.string.password_pref));

                        prefs.commit();

                        username = password = null;
                        logoutLink.setVisibility(View.GONE);

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
    }
}
