/*
 * Collects one postal address and either stores it as the mailing address or uses it as the
 * thermostat location to register the thermostat. setArguments picks the mode from the addressType
 * argument. onCreateView builds the form, prefills it from the statInfo singleton or the "pro1"
 * shared preferences, and shows the Next button only while street, city, state and ZIP are all
 * non-blank. In mailing mode, Next saves the fields and moves on to ThermoFragment. In location
 * mode, Next sends the registration from a worker thread, retries, and posts the outcome back to
 * the main thread. A successful registration logs in and keeps the returned token in a field,
 * which flipView(true) turns into the WebFragment URL after clearing the back stack.
 */
package com.solvalor.pro1wifi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalor.widgets.BusyIndicator;

import dataTypes.RegistrationPayload;
import dataTypes.URLs;
import dataTypes.UserInfo;
import dataTypes.statInfo;

import networkServices.API;
import networkServices.networkManager;
import networkServices.registerStat;

/**
 * Acts as its own TextWatcher for street1, city, state and ZIP, so a change in any of them
 * re-checks whether Next can be shown; street2 is optional and has no watcher.
 */
public class AddressFragment extends Fragment implements TextWatcher
{
    private static final String TAG = "AddressFragment";
    
    private TextView title;
    private Button flipView;
    private ImageView step;

    private View busyLayout;
    private BusyIndicator busyInd;
    private TextView busyMessage;

    private EditText mStreet1;
    private EditText mStreet2;
    private EditText mCity;
    private EditText mState;
    private EditText mZIP;
    
    /**
     * UserInfo singleton, captured when Next passes ZIP validation; flipView(true) reads its
     * email, and it is assigned before any registration result arrives.
     */
    public UserInfo user;

    private Button mBackButton;
    private Button mNextButton;
    private TextView statusText;
    private TextView statusMessage;

    /**
     * Login token returned by API.checkLogin after a 200 registration response; it is written on
     * the worker thread and read in flipView, where null or empty falls back to the control URL.
     */
    private String token;


    /**
     * True for the thermostat-location step, which registers instead of moving on; it is assigned
     * in onCreateView, so code that reads it earlier on a new instance sees false.
     */
    private boolean isLastStep;
    /**
     * Set true while the registration thread runs, and back to false when it finishes or fails.
     */
    boolean isSaving;


    boolean isNewUser = false;
    
    /**
     * Selects the mode: "billing" or anything else. It is also the prefix of the preference keys,
     * so "billing" gives keys such as "billingcity", which the location step reads as its
     * fallback. It stays empty when setArguments is never called, and onCreateView treats that as
     * the location step.
     */
    private String addressType = "";

    /**
     * Incremented by failedRegister and reset to zero by successfullyRegistered.
     */
    private int retries = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // A missing key yields "thermostat", so only an explicit "billing" selects mailing-address
        // mode; args is dereferenced directly, so it must not be null.
        addressType = args.getString("addressType", "thermostat");
        isNewUser = args.getBoolean(Application.NEW_USER_EXTRA, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        AppDelegate.myLog("creating AddressFragment");
        View v = inflater.inflate(R.layout.fragment_address, container, false);

        // Tapping the background of the form dismisses the soft keyboard.
        v.findViewById(R.id.fragment_userinfo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Application.hideSoftKeyboard(getActivity());
            }
        });

        busyLayout = v.findViewById(R.id.busyLayout);
        busyInd = (BusyIndicator)v.findViewById(R.id.progressSpinner);
        busyMessage = (TextView)v.findViewById(R.id.busyMessage);

        flipView = (Button)v.findViewById(R.id.addressFlipButton);
        // The flip button always leads to LoginFragment, never to the web view.
        flipView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                flipView(false);
            }
        });

        step = (ImageView)v.findViewById(R.id.step2);

        statusText = (TextView)v.findViewById(R.id.status);

        statusMessage = (TextView)v.findViewById(R.id.statusMessage);

        title = (TextView)v.findViewById(R.id.fragment_address_textview);


        // For the location step this title is overwritten further down with a string resource.
        if (addressType.equals("billing"))
        {
            title.setText("Mailing Address");
        }
        else
        {
            title.setText("Thermostat Location");
        }


        mStreet1 = (EditText)v.findViewById(R.id.fragment_address_street1);
        // Watchers are attached before the fields are prefilled below, so each setText call there
        // also runs onTextChanged.
        mStreet1.addTextChangedListener(this);
        mStreet2 = (EditText)v.findViewById(R.id.fragment_address_street2);
        mCity = (EditText)v.findViewById(R.id.fragment_address_city);
        mCity.addTextChangedListener(this);
        mState = (EditText)v.findViewById(R.id.fragment_address_state);
        mState.addTextChangedListener(this);
        mZIP = (EditText)v.findViewById(R.id.fragment_address_zip);
        mZIP.addTextChangedListener(this);

        // Invalid-ZIP handling turns the text red; regaining focus restores black, so the warning
        // clears as soon as the user starts correcting it.
        mZIP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mZIP.setTextColor(getResources().getColor(R.color.black));
                }
            }
        });

        mNextButton = (Button)v.findViewById(R.id.fragment_address_thermoButton);
        // Next starts disabled and is enabled once all four required fields hold non-blank text,
        // either further down or in onTextChanged; nothing here disables it again.
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Input is trimmed first, so " 12345 " passes, while "12345-6789" fails and shows
                // the error dialog.
                if( !(zipCodeMatches(mZIP.getText().toString().trim()))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error_title_message);
                    builder.setMessage(R.string.error_invalid_zip);
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    builder.show();
                    mZIP.setTextColor(getResources().getColor(R.color.red_warning_color));
                } else {
                    AppDelegate d = AppDelegate.getInstance();
                    // Keys are the addressType prefix plus the field name, e.g. "billing" + "zip"
                    // = "billingzip". apply() updates the in-memory preferences at once and writes
                    // to disk in the background, so later reads in this process see the new
                    // values.
                    SharedPreferences preferences = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString(addressType + "street1", mStreet1.getText().toString().trim());
                    edit.putString(addressType + "street2", mStreet2.getText().toString().trim());
                    edit.putString(addressType + "city", mCity.getText().toString().trim());
                    edit.putString(addressType + "state", mState.getText().toString().trim());
                    edit.putString(addressType + "zip", mZIP.getText().toString().trim());
                    edit.apply();


                    user = UserInfo.getInstance();

                    // Whatever the mode, both the location and the billing address on the
                    // singleton receive the typed values; the registration path then replaces the
                    // billing copy with the saved billing preferences.
                    user.stat.location.street1 = mStreet1.getText().toString().trim();
                    user.stat.location.street2 = mStreet2.getText().toString().trim();
                    user.stat.location.city = mCity.getText().toString().trim();
                    user.stat.location.state = mState.getText().toString().trim();
                    user.stat.location.zip = mZIP.getText().toString().trim();
                    user.billingAddress.street1 = mStreet1.getText().toString().trim();
                    user.billingAddress.street2 = mStreet2.getText().toString().trim();
                    user.billingAddress.city = mCity.getText().toString().trim();
                    user.billingAddress.state = mState.getText().toString().trim();
                    user.billingAddress.zip = mZIP.getText().toString().trim();

                    if (isLastStep) // register the user
                    {
                        // The busy overlay replaces Next and the status views, so the button
                        // cannot be tapped again while the thread runs.
                        busyInd.startShowingBusyIndicator();
                        busyLayout.setVisibility(View.VISIBLE);
                        isSaving = true;
                        mNextButton.setVisibility(View.GONE);
                        statusText.setVisibility(View.GONE);
                        statusMessage.setVisibility(View.GONE);
                        statusText.setSelected(true);
                        // Name and email come from preferences saved by earlier steps; a missing
                        // key gives an empty string, which is sent as is.
                        user.firstName = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("firstName", "");
                        user.lastName = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("lastName", "");
                        user.email = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("email", "");

                        // The billing address is reloaded from the "billing" keys written by the
                        // mailing-address step, so the form contents only go into the location;
                        // with no saved billing address these become empty strings.
                        user.billingAddress.street1 = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE)
                                .getString("billingstreet1", "");
                        user.billingAddress.street2 = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE)
                                .getString("billingstreet2", "");
                        user.billingAddress.city = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingcity", "");
                        user.billingAddress.state = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingstate", "");
                        user.billingAddress.zip = d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingzip", "");

                        user.stat.location.street1 = mStreet1.getText().toString().trim();
                        user.stat.location.street2 = mStreet2.getText().toString().trim();
                        user.stat.location.city = mCity.getText().toString().trim();
                        user.stat.location.state = mState.getText().toString().trim();
                        user.stat.location.zip = mZIP.getText().toString().trim();

                        final registerStat rs = new registerStat();

                        // Network work runs on a plain thread so the UI thread is not blocked;
                        // every UI change it makes is posted to a main-looper Handler.
                        new Thread(new Runnable()
                        {

                            public void run()
                            {
                                RegistrationPayload rp = null;

                                int tries = 0;

                                // The payload is built once and resent unchanged on each attempt.
                                String xmlRequest = rs.getRegistrationPayloadForNewAddress(user, getActivity());

                                // Loops until a 200 response, a non-retryable failure, or 12
                                // attempts; with a 10 second pause after each retryable reply, a
                                // full run of retries takes about 120 seconds plus request time.
                                while ((rp == null || rp.getResponseCode() != 200) && tries < 12)
                                {
                                    Handler h = new Handler(Looper.getMainLooper());

                                    // failedRegister is posted before every attempt, including the
                                    // first, so retries counts attempts started rather than
                                    // failures.
                                    h.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            failedRegister();
                                        }
                                    });

                                    rp = rs.sendRequest(xmlRequest);

                                    tries++;

                                    // After a 200 or retryable response the thread waits 10
                                    // seconds before the loop condition is checked again; any
                                    // other response breaks out at once and goes to the failure
                                    // branch.
                                    if (rp.getResponseCode() == 200 || rp.isRetryable())
                                    {
                                        try
                                        {
                                            Thread.sleep(10000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            // An interrupt only cuts the wait short; the loop goes
                                            // on with the next attempt.
                                            e.printStackTrace();
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                isSaving = false;
                                // rp holds the last response: a 200 after success, otherwise the
                                // last failure, whose reason is shown.
                                if (rp.getResponseCode() == 200)
                                {
                                    UserInfo user = UserInfo.getInstance();

                                    token = null;
                                    // Logs in with the registered email and the password held by
                                    // URLs; if a token comes back, flipView can build an
                                    // auto-login URL.
                                    token = API.checkLogin(user.email, URLs.getInstance().getPassword(), isNewUser);

                                    // With no token the account is marked as an existing user;
                                    // both branches then show success and flip to WebFragment,
                                    // which picks its URL from token.
                                    if(token == null) {
                                        AppDelegate.getInstance().setExistingUser(true);

                                        Handler h = new Handler(Looper.getMainLooper());

                                        h.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                successfullyRegistered();
                                                flipView(true);
                                            }
                                        });
                                    } else {
                                        Handler h = new Handler(Looper.getMainLooper());

                                        h.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                successfullyRegistered();
                                                flipView(true);
                                            }
                                        });

                                    }

                                }
                                else
                                {
                                    // Copied to a final local so the posted Runnable can use it.
                                    final String respReason = rp.getResponseReason();

                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Restores Next and shows the server's reason, so the
                                            // user can try the registration again.
                                            mNextButton.setVisibility(View.VISIBLE);
                                            statusMessage.setVisibility(View.VISIBLE);
                                            statusMessage.setText(respReason);
                                            busyInd.stopShowingBusyIndicator();
                                            busyLayout.setVisibility(View.GONE);
                                            isSaving = false;
                                        }
                                    });

                                    // Also broadcasts a generic registration-failed error,
                                    // separate from the reason shown on screen.
                                    Intent intent = new Intent(Application.ERROR_MESSAGE_ACTION);
                                    intent.putExtra(Application.ERROR_TITLE_EXTRA, Application.getAppContext().getString(R.string.error_title_message));
                                    intent.putExtra(Application.RESPONSE_REASON_EXTRA, Application.getAppContext().getString(R.string.registration_failed_message));
                                    Application.getAppContext().sendBroadcast(intent);


                                }
                            }
                        }

                        ).start();
                    }
                    else
                    {
                        // hide the keyboard
                                InputMethodManager imm = (InputMethodManager)d.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is dismissed through the window token of every
                                // field before the screen changes.
                                imm.hideSoftInputFromWindow(mState.getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(mStreet1.getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(mStreet2.getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(mCity.getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(mZIP.getWindowToken(), 0);

                                // Create new fragment and transaction
                                ThermoFragment nextFragment = new ThermoFragment();
                                Bundle b = new Bundle();
                                // isNewUser is forwarded so the next step keeps the same new-user
                                // flag.
                                b.putBoolean(Application.NEW_USER_EXTRA, isNewUser);
                                nextFragment.setArguments(b);

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                // Going forward, the screens slide left; the last two animations
                                // play when this entry is popped.
                                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
                                // Added to the back stack, so popping it returns to this address
                                // form.
                                transaction.addToBackStack(null);

                                // Replace whatever is in the main_activity view with this fragment
                                transaction.replace(R.id.main_activity, nextFragment);

                                // Commit the transaction
                                transaction.commit();
                            }
                        }
                    }
                });


                mBackButton = (Button) v.findViewById(R.id.fragment_address_backButton);
                mBackButton.setEnabled(true);
                // isLastStep is assigned only further down, so on a newly created fragment this
                // check sees false; onResume hides the button for the location step.
                if(isLastStep)
                    mBackButton.setVisibility(View.INVISIBLE);
                mBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns to whichever screen pushed this one onto the back stack.
                        getFragmentManager().popBackStack();
                    }
                });

                AppDelegate d = AppDelegate.getInstance();

                // Any addressType other than "billing", including null or empty, selects the
                // location step that registers the thermostat.
                if (addressType == null || !addressType.equals("billing"))
                {
                    isLastStep = true;
                    mNextButton.setText("Register Thermostat");
                    title.setText(R.string.fragment_address_location_title);
                    step.setImageDrawable(
                            d.context.getResources().getDrawable(R.drawable.step05));

                    // Prefills from the statInfo singleton's location, then fills each field that
                    // is still empty from the saved billing address, so a user with no location
                    // yet starts from the mailing address.
                    statInfo s = statInfo.getInstance();
                    mStreet1.setText(s.location.street1);
                    mStreet2.setText(s.location.street2);
                    mCity.setText(s.location.city);
                    mState.setText(s.location.state);
                    mZIP.setText(s.location.zip);

                    if(mStreet1.getText().length() == 0)
                        mStreet1.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingstreet1", ""));

                    if(mStreet2.getText().length() == 0)
                        mStreet2.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingstreet2", ""));

                    if(mCity.getText().length() == 0)
                        mCity.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingcity", ""));

                    if(mState.getText().length() == 0)
                        mState.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingstate", ""));

                    if(mZIP.getText().length() == 0)
                        mZIP.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString("billingzip", ""));

                } else {
                    // In mailing mode the keys become "billingstreet1" and so on, which restores
                    // what Next saved last time.
                    mStreet1.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString(addressType + "street1", ""));
                    mStreet2.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString(addressType + "street2", ""));
                    mCity.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString(addressType + "city", ""));
                    mState.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString(addressType + "state", ""));
                    mZIP.setText(d.context.getSharedPreferences("pro1", Context.MODE_PRIVATE).getString(addressType + "zip", ""));
                }

                // Uses the same four-field rule as onTextChanged; street2 is optional.
                if( mStreet1.getText().toString().trim().length() > 0 &&
                        mCity.getText().toString().trim().length() > 0 &&
                        mState.getText().toString().trim().length() > 0 &&
                        mZIP.getText().toString().trim().length() > 0)
                {
                    mNextButton.setEnabled(true);
                }

                isSaving = false;

                // refreshScreen then sets Next's visibility to match, since the enabled flag alone
                // does not make the button visible.
                refreshScreen();
                // Any earlier failure reason is hidden on a fresh view.
                statusMessage.setVisibility(View.GONE);


                return v;
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                super.onActivityResult(requestCode, resultCode, data);

            }

            /**
             * Counts the four required fields with non-blank trimmed text and makes Next visible
             * only when the count is 4; for example, a blank state gives 3 and leaves Next
             * invisible. The enabled flag is not touched.
             */
            public void refreshScreen()
            {
                int  fieldsFilledIn = 0;
                mNextButton.setVisibility(View.INVISIBLE);

                if(mStreet1.getText().toString().trim().length() > 0)
                    fieldsFilledIn++;

                if(mCity.getText().toString().trim().length() > 0)
                    fieldsFilledIn++;

                if(mState.getText().toString().trim().length() > 0)
                    fieldsFilledIn++;

                if(mZIP.getText().toString().trim().length() > 0)
                    fieldsFilledIn++;

                if(fieldsFilledIn == 4)
                    mNextButton.setVisibility(View.VISIBLE);

            }

            /**
             * After clearing the whole back stack, replaces the main container with the web view
             * when called after registration, or with the login screen otherwise; the transaction
             * is begun before the pop.
             */
            public void flipView(boolean toWeb)
            {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment frag;

                // A busy indicator that is still running is stopped through the main looper before
                // the screen changes.
                if(busyInd != null && busyInd.getIsBusy())
                {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            busyInd.stopShowingBusyIndicator();
                            busyLayout.setVisibility(View.GONE);
                        }
                    });

                }
                if (toWeb)
                {
                    frag = new WebFragment();

                    Bundle b = new Bundle();

                    String url;

                    // With a token, the URL is the auto-login base + email + "/" + token; with a
                    // null or empty token it is the plain control URL.
                    if (token != null && token.length() != 0)
                    {
                        url = URLs.getInstance().getAutologinUrl() + user.email + "/" + token;
                    }
                    else
                    {
                        url = URLs.getInstance().getControlUrl();
                    }

                    // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, so Back cannot
                    // return into the setup steps.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    b.putString("url", url);

                    frag.setArguments(b);
                    transaction.setCustomAnimations(R.animator.flip_right_in, R.animator.flip_right_out);
                }
                else
                {
                    frag = new LoginFragment();

                    if(frag != null)
                    {
                        Bundle b = new Bundle();
                        b.putBoolean("hasflippedBefore", true);
                        frag.setArguments(b);
                    }
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                transaction.replace(R.id.main_activity, frag);

                // Commit the transaction
                transaction.commit();
            }

            /**
             * Posted from the registration loop once per attempt.
             */
            public void failedRegister()
            {
                retries++;
            }
            /**
             * Runs on the main thread after a 200 response, before flipView replaces this screen.
             */
            public void successfullyRegistered()
            {
                retries = 0;

                statusText.setText("Success!!!");
            }

            @Override
            public void onStart()
            {
                super.onStart();
            }

            @Override
            public void onResume()
            {
                // In the mailing step, the flag is cleared and a network scan starts; in the
                // location step, setPastPointOfNoReturn(true) is called and Back stays hidden. The
                // cast requires the host activity to be MainActivity.
                super.onResume();
                if(!isLastStep)
                {
                    ((MainActivity)getActivity()).setPastPointOfNoReturn(false);

                    networkManager nm = networkManager.getInstance(Application.getAppContext());

                    nm.scanForNetworks();
                }
                else
                {
                    ((MainActivity)getActivity()).setPastPointOfNoReturn(true);
                    mBackButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPause()
            {
                super.onPause();
            }

            @Override
            public void onStop()
            {
                super.onStop();
            }

            @Override
            public void onDestroy()
            {
                super.onDestroy();
            }

            // TextWatcher Interface methods
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            /**
             * Runs for every edit in the four watched fields and for the prefill setText calls. It
             * shows and enables Next once all four are non-blank; otherwise it only hides the
             * button, so the enabled flag stays true once set.
             */
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                if(    mStreet1.getText().toString().trim().length() > 0 &&
                        mCity.getText().toString().trim().length() > 0 &&
                        mState.getText().toString().trim().length() > 0 &&
                        mZIP.getText().toString().trim().length() > 0)
                {
                    mNextButton.setEnabled(true);
                    mNextButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    mNextButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}


            // accepts a 5-digit US ZIP code or a Canadian postal code
            public boolean zipCodeMatches(String zipCode)
            {
                // Null or empty input is rejected first; the caller passes trimmed text.
                if (TextUtils.isEmpty(zipCode))
                    return false;

                // US form: exactly five digits, e.g. "02134"; ZIP+4 such as "02134-1234" does not
                // match.
                if (zipCode.matches("^[0-9]{5}$"))
                    return true;

                // Canadian form: letter, digit, letter, an optional single space, then digit,
                // letter, digit, in upper case only. The lookahead bars D, F, I, O, Q and U
                // anywhere, and the first letter also excludes W and Z, so "K1A 0B1" matches but
                // "k1a 0b1" and "W1A 0B1" do not.
                if (zipCode.matches("^(?!.*[DFIOQU])[A-VXY][0-9][A-Z] ?[0-9][A-Z][0-9]$"))
                    return true;

                return false;
            }
        }
