/*
 * Collects a first name, last name and email plus acceptance of a privacy policy, stores them in
 * shared preferences, and opens an AddressFragment for a billing address. refreshScreen shows the
 * next button only when all three trimmed fields are non-empty and the box is checked. The text
 * watchers and the checkbox call it on every change, and onResume calls it before hiding the
 * button again when networkManager has no usable remembered wifi network. The fields are filled
 * from Application.getPreferences when the view is created. Separately, the watchers and onStart
 * only ever switch the button to enabled.
 */
package com.solvalor.pro1wifi;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import networkServices.networkManager;

public class UserinfoFragment extends Fragment {
    private static final String TAG = "UserinfoFragment";
    /**
     * Read in setArguments, with a missing key giving false, and passed on unchanged to the
     * AddressFragment.
     */
    private boolean isNewUser=false;
    public String addressType;

    private CheckBox mCheckMark;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private Button mNextButton;
    private Button mBackButton;
    private Button mPrivacyButton;
    public UserinfoFragment() {

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        isNewUser = args.getBoolean(Application.NEW_USER_EXTRA, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert (addressType != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_userinfo, container, false);

        AppDelegate.myLog("creating UserinfoFragment");

        // Listen for tap on profile fragment but not on any of the fields to dismiss the soft keyboard
        v.findViewById(R.id.fragment_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.hideSoftKeyboard(getActivity());
            }
        });



        mCheckMark = v.findViewById(R.id.privacyCheckBox);
        // A tap triggers both listeners: this one updates the next button, and the change listener
        // below stores the new state.
        mCheckMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshScreen();
            }
        });

        mCheckMark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Also fires when onCreateView calls setChecked, which writes back the value that was
                // just read.
                SharedPreferences.Editor editor = Application.getPreferences().edit();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.putBoolean("policyAccepted",b);
                editor.apply();
            }
        });

        mPrivacyButton = v.findViewById(R.id.privacyButton);
        mPrivacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks that the fragment is attached before starting WebViewActivity with the
                // policy address as its "url" extra.
                if (getActivity() != null) {
                    Intent myIntent = new Intent(getActivity(), WebViewActivity.class);
                    myIntent.putExtra("url", "http://vendor.example/wifi-privacy-policy");
                    getActivity().startActivity(myIntent);
                }
            }
        });

        mFirstName = v.findViewById(R.id.fragment_userinfo_fname);
        mFirstName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int count) {
                    // count is the number of characters just inserted, so deletions give 0 and
                    // never disable the button. For example, typing "A" into an empty first name
                    // with the other two filled gives count 1 and enables it.
                    if (count > 0 && mLastName.getText().toString().trim().length() > 0
                            && mEmail.getText().toString().trim().length() > 0)
                        mNextButton.setEnabled(true);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    refreshScreen();
                }
            });

        mLastName = v.findViewById(R.id.fragment_userinfo_lname);
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int count) {
                // Same rule as the first-name watcher, with the roles of the fields swapped.
                if (count > 0 && mFirstName.getText().toString().trim().length() > 0
                        && mEmail.getText().toString().trim().length() > 0)
                    mNextButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshScreen();
            }
        });

        mEmail = v.findViewById(R.id.fragment_userinfo_email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int count) {
                // Same rule again; the email field checks both names.
                if (count > 0 && mFirstName.getText().toString().trim().length() > 0
                        && mLastName.getText().toString().trim().length() > 0)
                    mNextButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshScreen();
            }
        });

        // The text watchers above reference this button, which is safe because no text events fire
        // until the saved values are filled in below or the user edits a field.
        mNextButton = v.findViewById(R.id.fragment_userinfo_mAddressButton);
        // Starts invisible; only refreshScreen makes it visible.
        mNextButton.setVisibility(View.INVISIBLE);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppDelegate d = AppDelegate.getInstance();
                // The trimmed values go to the "pro1" preferences through AppDelegate's context
                // before the next screen is opened.
                SharedPreferences prefs = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE);

                SharedPreferences.Editor edit = prefs.edit();

                edit.putString("email", mEmail.getText().toString().trim());
                edit.putString("firstName", mFirstName.getText().toString().trim());
                edit.putString("lastName", mLastName.getText().toString().trim());
                edit.apply();

                AddressFragment nextFragment = new AddressFragment();
                Bundle b = new Bundle();
                b.putString("addressType", "billing");
                b.putBoolean(Application.NEW_USER_EXTRA,isNewUser);
                nextFragment.setArguments(b);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The first two animations play on the way forward and the last two when Back pops
                // this transaction.
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);

                // An unnamed back stack entry, so Back from the address screen returns here.
                transaction.addToBackStack(null);
                transaction.replace(R.id.main_activity, nextFragment);
                transaction.commit();
            }
        });
        mBackButton = v.findViewById(R.id.fragment_userinfo_backButton);
        mBackButton.setEnabled(true);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to whichever screen pushed this one.
                getFragmentManager().popBackStack();
            }
        });
        // Filled once, when the view is made, so a return from the privacy policy keeps what was
        // typed. Each setText triggers the text watchers, so refreshScreen runs several times.
        SharedPreferences prefs = Application.getPreferences();
        mFirstName.setText(prefs.getString("firstName", ""));
        mLastName.setText(prefs.getString("lastName", ""));
        mEmail.setText(prefs.getString("email", ""));
        mCheckMark.setChecked(prefs.getBoolean("policyAccepted",false));
        return v;
    }

    /**
     * Hides the button first, so any missing item leaves it hidden. It then counts four conditions
     * and shows the button only at four; for example, both names filled, a blank email and a
     * checked box give 3, so it stays hidden.
     */
    public void refreshScreen() {
        int fieldsFilledIn = 0;
        mNextButton.setVisibility(View.INVISIBLE);

        if (mFirstName.getText().toString().trim().length() > 0)
            fieldsFilledIn++;
        if (mLastName.getText().toString().trim().length() > 0)
            fieldsFilledIn++;
        if (mEmail.getText().toString().trim().length() > 0)
            fieldsFilledIn++;
        if (mCheckMark.isChecked())
            fieldsFilledIn++;

        if (fieldsFilledIn == 4)
            mNextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView has filled in the saved values.
        if (mFirstName.getText().toString().trim().length() > 0 && mLastName.getText().toString().trim().length() > 0
                && mEmail.getText().toString().trim().length() > 0)
            mNextButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters: refreshScreen may make the button visible, and the network check
        // after it must get the final say.
        refreshScreen();

        // No remembered wifi info, or a network id of -1, means there is no usable network to go
        // back to, so the button stays hidden even when the form is complete.
        if ((networkManager.getInstance(Application.getAppContext()).wanWifiInfo == null) ||
                (networkManager.getInstance(Application.getAppContext()).wanWifiInfo.getNetworkId() == -1)) {
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }
}
