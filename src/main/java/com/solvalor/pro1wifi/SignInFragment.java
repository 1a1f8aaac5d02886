/*
 * Runs the sign-in screen: it collects a username and password, saves them to the application's
 * shared preferences and checks them with the server on a background task. onCreateView sends
 * every clickable view to onClick, which picks sign-up, sign-in, password reset or back
 * navigation. onResume refills the fields from preferences and can start a login by itself when
 * the auto-login argument was set. A non-empty token from the server chooses the next screen:
 * ThermoFragment when addNew is set, otherwise WebFragment at an auto-login URL. A busy overlay
 * covers the screen while a server call runs.
 */
package com.solvalor.pro1wifi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solvalor.widgets.BusyIndicator;

import dataTypes.URLs;

import java.lang.ref.WeakReference;

import networkServices.API;

/**
 * The fragment is its own click listener, so one onClick serves all five views wired in
 * onCreateView and branches on the view id.
 */
public class SignInFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys read in setArguments; a missing key leaves its flag false.
     */
    public static final String ADD_NEW_ARG = "addNew";
    public static final String AUTO_LOGIN_ARG = "autoLogin";

    /**
     * addNew picks which fragment replaces this one after a successful login.
     */
    private boolean addNew = false;
    /**
     * autoLogin is one-shot: onResume uses it once and then clears it.
     */
    private boolean autoLogin = false;

    private EditText username;
    private EditText password;

    private boolean showAnimation = true;

    private BusyIndicator busyInd;
    private View busyLayout;

    /**
     * Flags are read as soon as arguments are attached, so they are set before onResume runs; the
     * bundle must not be null.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        addNew = bundle.getBoolean(ADD_NEW_ARG, false);
        autoLogin = bundle.getBoolean(AUTO_LOGIN_ARG, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_in, container, false);
        busyLayout = v.findViewById(R.id.busyLayout);
        busyInd = (BusyIndicator) v.findViewById(R.id.progressSpinner);
        username = (EditText) v.findViewById(R.id.username);
        password = (EditText) v.findViewById(R.id.password);
        v.findViewById(R.id.signinBackground).setOnClickListener(this);
        v.findViewById(R.id.signIn).setOnClickListener(this);
        v.findViewById(R.id.signUp).setOnClickListener(this);
        v.findViewById(R.id.forgot).setOnClickListener(this);
        v.findViewById(R.id.fragment_signIn_backButton).setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a task left the indicator running when the screen paused, it is reset here so the
        // overlay does not stay stuck after returning.
        if (busyInd.getIsBusy()) {
            busyLayout.setVisibility(View.GONE);
            busyInd.stopShowingBusyIndicator();
        }
        // Stored values fill the fields only when non-empty, so an empty stored value keeps
        // whatever the field already holds.
        SharedPreferences prefs = Application.getPreferences();
        String userValue = prefs.getString("userName", "");
        String passwdValue = prefs.getString("password", "");
        if (!TextUtils.isEmpty(userValue)) {
            username.setText(userValue);
        }
        if (!TextUtils.isEmpty(passwdValue)) {
            password.setText(passwdValue);
        }
        // Clearing the flag after the first attempt keeps later resumes, such as coming back from
        // the back stack, from logging in again.
        if (autoLogin) {
            connectToServer();
            autoLogin = false;
        }
    }

    /**
     * Both arguments are string resource ids. The dialog serves for errors and for the reset
     * confirmation, and it is skipped when the fragment is detached, because the builder needs the
     * activity as context.
     */
    private void showRequiredFieldsDialog(int title, int messageId) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(title));
            builder.setMessage(getResources().getString(messageId));

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for both fields before any action, since focus may be on either
        // one.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        int id = v.getId();

        // Sign-up opens UserinfoFragment in new-user mode, and the back-stack entry lets Back
        // return to this screen.
        if (R.id.signUp == id) {
            Fragment frag = new UserinfoFragment();
            Bundle b = new Bundle();
            b.putBoolean(Application.NEW_USER_EXTRA, true);
            frag.setArguments(b);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // The four animators are enter and exit for the forward move, then enter and exit for
            // the reverse move when the stack is popped.
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                    R.animator.slide_in_right, R.animator.slide_out_right);

            transaction.addToBackStack(null);

            transaction.replace(R.id.main_activity, frag, UserinfoFragment.class.getName());

            transaction.commit();

        } else if (R.id.signIn == id) {
            connectToServer();
        } else if (R.id.forgot == id) {
            // A reset needs a username. The text is trimmed, so input made only of spaces counts
            // as empty.
            if (TextUtils.isEmpty(username.getText().toString().trim())) {
                showRequiredFieldsDialog(R.string.error_title_message, R.string.error_bad_username);
            } else {
                // The reset shows the busy overlay, calls the server in the background and then
                // shows a failure or a confirmation dialog, depending on the Boolean it gets back.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        busyInd.startShowingBusyIndicator();
                        busyLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return API.resetPassword(username.getText().toString().trim());
                    }

                    @Override
                    protected void onPostExecute(Boolean resetSent) {
                        busyInd.stopShowingBusyIndicator();
                        busyLayout.setVisibility(View.GONE);
                        if (!resetSent) {
                            showRequiredFieldsDialog(R.string.error_title_message,
                                    R.string.error_password_reset_failed);
                        } else {
                            showRequiredFieldsDialog(R.string.reset_password_title,
                                    R.string.reset_password_messgae);
                        }
                    }
                }.execute();
            }
        } else if (R.id.fragment_signIn_backButton == id) {
            // The back button pops one back-stack entry, the same as the system Back key.
            getFragmentManager().popBackStack();
        }

    }

    /**
     * Both fields must be non-empty. The trimmed values are saved with a synchronous commit before
     * the login task starts, and those same trimmed values are sent.
     */
    private void connectToServer() {
        // connect to server
        // check if user has entered a username and passwd
        // make sure the server has authenticated the user name & passwd
        if (!TextUtils.isEmpty(username.getText()) && !TextUtils.isEmpty(password.getText())) {
            SharedPreferences.Editor edit = Application.getPreferences().edit();
            edit.putString(Application.getPrefKey(R.string.username_pref),
                    username.getText().toString().trim());
            edit.putString(Application.getPrefKey(R.string.password_pref),
                    password.getText().toString().trim());
            edit.commit();

            // Exactly two parameters are passed, in the order doInBackground expects: username,
            // then password.
            new CheckLogin(this).execute(username.getText().toString().trim(),
                    password.getText().toString().trim());
        } else {
            showRequiredFieldsDialog(R.string.error_title_message, R.string.error_missing_username_password);
        }
    }

    /**
     * Static with a weak reference so a running login does not keep the fragment alive; once the
     * fragment is collected or detached, the result is dropped and no UI is touched.
     */
    private static final class CheckLogin extends AsyncTask<String, Void, String> {
        /**
         * The fragment is reached only through this reference, and every callback checks it before
         * touching views.
         */
        WeakReference<SignInFragment> ref;

        public CheckLogin(SignInFragment frag) {
            ref = new WeakReference<SignInFragment>(frag);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (ref != null && ref.get() != null) {
                SignInFragment sif = ref.get();
                sif.busyInd.startShowingBusyIndicator();
                sif.busyLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Any other parameter count yields null, which onPostExecute handles as a failed
            // login.
            if (params.length != 2) {
                return null;
            }
            String user = params[0];
            String passwd = params[1];

            return API.checkLogin(user, passwd);
        }

        @Override
        protected void onPostExecute(String token) {
            // The fragment must still exist and be attached to an activity; otherwise the result
            // is ignored and the overlay is left alone.
            if (ref != null && ref.get() != null && ref.get().getActivity() != null) {
                SignInFragment sif = ref.get();
                sif.busyInd.stopShowingBusyIndicator();
                sif.busyLayout.setVisibility(View.GONE);

                // An empty or null token means failure. The active network is checked so the user
                // sees either a bad-credentials message, when a connection exists, or a
                // no-connection message.
                if (TextUtils.isEmpty(token)) {
                    ConnectivityManager manager = (ConnectivityManager) sif.getActivity().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        sif.showRequiredFieldsDialog(R.string.sign_in_error_header, R.string.error_bad_username_password);
                    } else {
                        sif.showRequiredFieldsDialog(R.string.no_connection_header,
                                R.string.error_no_connection);
                    }
                } else {
                    // On success, addNew opens ThermoFragment with no arguments; otherwise
                    // WebFragment gets a URL that carries the username and token.
                    Fragment frag = null;
                    if (sif.addNew) {
                        frag = new ThermoFragment();
                    } else {
                        frag = new WebFragment();
                        String url = URLs.getInstance().getAutologinUrl();
                        // Only one slash is inserted, so the base URL must end with its own
                        // separator. For example, with base B, user "ann" and token "t1", the
                        // result is B + "ann/t1".
                        url = url + sif.username.getText().toString().trim() + "/" + token;

                        Bundle b = new Bundle();
                        b.putString("url", url);
                        frag.setArguments(b);
                    }
                    FragmentTransaction transaction = sif.getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                            R.animator.slide_in_right, R.animator.slide_out_right);

                    // The class name is used as both the tag and the back-stack name, so the new
                    // screen can be found or popped by name later.
                    transaction.replace(R.id.main_activity, frag, frag.getClass().getName());
                    transaction.addToBackStack(frag.getClass().getName());

                    // Allows state loss because the login can end after the activity saved its state.
                    transaction.commitAllowingStateLoss();
                }
            }
        }

    }

}
