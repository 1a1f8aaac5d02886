/*
 * Runs the thermostat setup step where the user names the thermostat, types the access code shown
 * on its display, picks a timezone and picks one of the Wi-Fi networks the thermostat reports,
 * with a password. Pressing Next first sends the code through StatStore, after up to seven tries
 * to reach the thermostat. The broadcast receiver matches the STAT_SUCCESS_ACTION reply against
 * the typed code and then calls verifyWifiPassword. That runs SetActiveSSIDTask, which sends the
 * chosen network, and then VerifyWifiTask, which reads the result. On success the phone goes back
 * to its own network and SwitchToNetFragment is shown. State is shared through the statInfo,
 * StatStore, networkManager and API singletons, and the receiver is only registered between
 * onResume and onPause.
 */
package com.solvalor.pro1wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvalor.widgets.BusyIndicator;

import dataTypes.SsidInfo;
import dataTypes.TimeZone;
import dataTypes.WifiEncryptionType;
import dataTypes.statInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import networkServices.API;
import networkServices.StatStore;
import networkServices.networkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StatInfoFragment extends Fragment {

    private EditText wifiPassword;
    private EditText statCode;
    private Button nextButton;
    private Button cancelButton;
    private EditText statName;

    private Spinner wifiSpinner;
    private boolean codeValidated = false;
    private boolean continueVerifying = false;
    private boolean isNewUser = false;
    private BusyIndicator spinner;
    private View spinnerlayout;
    private TextView wifiNetworkTextField;
    private SsidInfo[] wifiSsids;
    private String status;

    private int wantedSsid;
    private Button backButton;
    private CheckBox dstCheckbox;
    private Spinner timezoneSpinner;
    private ImageButton helpButton;

    @Override
    public void setArguments(Bundle argts) {
        super.setArguments(argts);
        // The new-user flag defaults to false when the bundle lacks the key, and VerifyWifiTask
        // passes it on to SwitchToNetFragment.
        isNewUser = argts.getBoolean(Application.NEW_USER_EXTRA, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View v = inflater.inflate(R.layout.fragment_stat_info, container, false);
        AppDelegate.myLog("creating StatInfoFragment");

        // listener allows the user to tap off an edit text box to dismiss the keyboard
        v.findViewById(R.id.statInfoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.hideSoftKeyboard(getActivity());
            }
        });
        v.findViewById(R.id.scroller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.hideSoftKeyboard(getActivity());
            }
        });
       

        // Views are looked up once here, and the tasks and receiver below use these fields later,
        // so they assume onCreateView has already run.
        cancelButton = (Button) v.findViewById(R.id.cancelFlipButton);
        spinner = (BusyIndicator) v.findViewById(R.id.progressSpinner);
        spinnerlayout = v.findViewById(R.id.busyLayout);
        wifiNetworkTextField = (TextView) v.findViewById(R.id.networkTextView);
        wifiNetworkTextField.setText("");

        backButton = (Button) v.findViewById(R.id.fragment_statinfo_backButton);
        // The back button starts hidden, so its handler only runs if something shows it. It hides
        // the keyboard for both fields before popping, so the keyboard is not left open over the
        // previous screen.
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(statCode.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(wifiPassword.getWindowToken(), 0);
                getFragmentManager().popBackStack();
            }
        });

        wifiSpinner = (Spinner)v.findViewById(R.id.wifiSpinner);
       
        // listens for wifi spinner selections
        wifiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	 @Override
             public void onItemSelected(AdapterView<?> parent, View view, int pos,    long id) {
        		 // pos indexes the sorted wifiSsids array, because loadWifiSpinner builds the
        		 // adapter list in that same order. SetActiveSSIDTask later reads wantedSsid to
        		 // pick the network to send.
        		 wantedSsid = pos;
        		 Log.d("debug - wifiSelection", "selected "+wifiSsids[pos].ssidName);
        		 displayCode();
             }
             @Override
             public void onNothingSelected(AdapterView<?> arg0) {
             }
       });
       
       loadWifiSpinner();
        
        statName = (EditText) v.findViewById(R.id.statinfo_stat_name);
        statName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                canEnableNextButton();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // The Next button's visibility is recomputed after every edit of the name.
                refreshScreen();
            }
            });
        
        helpButton = (ImageButton)v.findViewById(R.id.stat_help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getActivity(), WebViewActivity.class);
				myIntent.putExtra("url", "");
				displayCode();
				getActivity().startActivity(myIntent);
			}
		}); 
        
        statCode = (EditText) v.findViewById(R.id.thermCode);
        statCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					displayCode();
				}
			}
		});
        statCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                canEnableNextButton();
                // Editing clears any red warning colour left by a failed code. Each keystroke is
                // also copied into the shared statInfo frontPanelCode.
                statCode.setTextColor(getResources().getColor(R.color.editTextColor));
                statInfo.getInstance().frontPanelCode = s.toString();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                refreshScreen();
            }
            });
        // On focus the code text turns black and the thermostat is asked to show its code again,
        // so the user can read it while typing.
        statCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus) {
            		statCode.setTextColor(getResources().getColor(R.color.black));
            		displayCode();
            	}
            }
        });
        
        timezoneSpinner = (Spinner) v.findViewById(R.id.timezoneSpinner);
        // The spinner position and the TimeZone ordinal are used interchangeably here and in
        // SaveTimezoneState, so the R.array.timezones entries must follow the enum's constant
        // order. With no stored timezone the first entry, position 0, is selected.
        int tz_ordinal = 0;
        TimeZone tz = statInfo.getInstance().timezone;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		getActivity().getBaseContext(),
        		R.array.timezones,
        		android.R.layout.simple_spinner_item);
        timezoneSpinner.setAdapter(adapter);
        if (tz != null)
        	tz_ordinal = tz.ordinal();
        timezoneSpinner.setSelection(tz_ordinal);
        timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any change of timezone or of the DST box sends both values again, so the
				// thermostat always gets the pair together.
				SaveTimezoneState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        dstCheckbox = (CheckBox) v.findViewById(R.id.DSTtimezone);
        dstCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SaveTimezoneState();
			}
        });
        
        wifiPassword = (EditText) v.findViewById(R.id.wifiPassword);
        wifiPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                canEnableNextButton();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                refreshScreen();
            }
        });
        wifiPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus)
            		wifiPassword.setTextColor(getResources().getColor(R.color.black));
            }
        });
        
        // Next is the only control that starts the code and network checks. It shows the busy
        // overlay, which is hidden later by the failure broadcast or by one of the tasks.
        nextButton = (Button) v.findViewById(R.id.statInfoNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	spinner.startShowingBusyIndicator();
            	spinnerlayout.setVisibility(View.VISIBLE);
            	statInfo s = statInfo.getInstance();
                s.statName = statName.getText().toString().trim();
                // A blank or whitespace-only name falls back to "My Thermostat", so statInfo never
                // holds an empty name.
                if(s.statName.length() == 0)
                	s.statName = "My Thermostat";

            	// Before the code has been accepted, Next sends the code. Once the success
            	// broadcast has set codeValidated, Next goes straight to verifying the network
            	// password.
            	if (!codeValidated) {
                    (new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                        	networkManager mgr = networkManager.getInstance(Application.getAppContext());
                            int i = 0;
                            // i runs from 0 to 6, so this makes at most seven connect attempts.
                            // Each failed attempt waits 3 seconds, about 21 seconds in all, and
                            // one final attempt follows below.
                            while (!mgr.isConnectedToStat && i <= 6){
                            	AppDelegate.myLog("StatInfo code not validated and not connected to stat");
                            	mgr.connectToStat(mgr.getWantedStat());
                            	if(mgr.isConnectedToStat == false)
                            	{
                            		try {
										Thread.sleep(3000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                            	}
                                i++;
                            }
                            
                        	if(mgr.isConnectedToStat == false)
                        	{
                        		AppDelegate.myLog("StatInfo code not validated and STILL not connected to stat");
                        		mgr.connectToStat(mgr.getWantedStat());
                        	}
                        	
                        	String statCodeValue = statCode.getText().toString().trim();
                        	// Only exactly four digits are sent. For example "0420" goes to
                        	// turnOnCode, while "420" or "04a0" broadcasts STAT_FAILURE_ACTION,
                        	// which the receiver shows as a wrong-code dialog.
                        	if(statCodeValue.matches("[0-9]{4}"))
                        	{
                        		StatStore store = StatStore.getInstance();
                        		store.turnOnCode(statCodeValue);
                        	} else {
                        		Log.d("MESSAGE", "359");
                        		Application.getAppContext().sendBroadcast(new Intent(Application.STAT_FAILURE_ACTION));
                        	}
                        	return null;
                        }
                    }).execute();
                } else {
                	verifyWifiPassword();
                }
            }
        	});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //pop back to login
            	Fragment frag = new LoginFragment();
            	Bundle b = new Bundle();
            	b.putBoolean("hasflippedBefore", true);
                frag.setArguments(b);
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry on the
                // back stack, returning to the activity's first screen.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        refreshScreen();
        return v;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// can't back up from here
    	((MainActivity)getActivity()).setPastPointOfNoReturn(true);
    	
    	IntentFilter filter = new IntentFilter();
    	
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Application.STAT_SUCCESS_ACTION);
        filter.addAction(Application.STAT_FAILURE_ACTION);
        getActivity().registerReceiver(receiver, filter);
        // codeValidated is cleared on every resume, so returning to this screen makes Next send
        // the code again before the password.
        codeValidated = false; //if they come back from "next"
        // continueVerifying is set by VerifyWifiTask when the status was still incomplete.
        // Resuming then re-enables API status polling and restarts verification instead of asking
        // the thermostat to show its code.
        if(continueVerifying){
        	continueVerifying = false;
        	API.setKeepVerifyingStatStatus(true);
        	verifyWifiPassword();
        } else
        	displayCode();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// Status polling is stopped and the receiver unregistered here, matching the registration
    	// in onResume. Broadcasts that arrive while paused are therefore not seen.
    	API.setKeepVerifyingStatStatus(false);
    	getActivity().unregisterReceiver(receiver);
    }
    
    /**
     * Handles three broadcasts. Connectivity changes update the current-network label.
     * STAT_SUCCESS_ACTION marks the code as accepted. STAT_FAILURE_ACTION resets the code field
     * and shows a wrong-code dialog.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            
    		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            	Context appCont = Application.getAppContext();
                networkManager n = networkManager.getInstance(appCont);
                Log.d("debug", "from connection action, ssid: "+n.getCurrentSsid(appCont));
                wifiNetworkTextField.setText("Current network: "+n.getCurrentSsid(appCont));
            }
            if(Application.STAT_SUCCESS_ACTION.equals(action)){
            	if(intent.getExtras() == null) {
            		return;
                }
                String myCode = intent.getStringExtra("code");
                int responseCode = intent.getIntExtra("status", 0);
                // Concatenating with "" turns a missing code extra into the text "null", which
                // fails the four-digit test. A reply is used only when it holds four digits equal
                // to the code now in the field; any other reply is ignored.
                String fromStat = ""+myCode;
                if(!fromStat.matches("[0-9]{4}")
                		|| statCode == null) {
                	return;
                }
                String statCodeFromUser = statCode.getText().toString().trim();
                if(!fromStat.equals(statCodeFromUser)) {
                    return;
                }
                // A 202 status locks the code field so the accepted code cannot be edited. Every
                // matching reply, with any status, then marks the code validated and starts the
                // password check.
                if(responseCode == 202) /*"Accepted"*/
                	statCode.setEnabled(false);
                codeValidated = true;
                refreshScreen();
                verifyWifiPassword();
            }
            if(Application.STAT_FAILURE_ACTION.equals(action)){
            	// The failure path re-enables and focuses the code field in red and hides the busy
            	// overlay, so the user can correct the code and press Next again.
            	statCode.setTextColor(getResources().getColor(R.color.red_warning_color));
            	statCode.requestFocus();
            	statCode.setEnabled(true);
                spinnerlayout.setVisibility(View.GONE);
                spinner.stopShowingBusyIndicator();
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context);
                dialogbuilder.setTitle("Oops, Something went wrong.");
                String message = "The access code you entered is incorrect.  Please try again.";
                dialogbuilder.setMessage(message);
                dialogbuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });
                AlertDialog dialog = dialogbuilder.create();
                dialog.show();
            }
        }
    };
    /**
     * Next is shown only when both the name and the code have non-whitespace text; the password is
     * not counted. For example, name "Den" with an empty code counts 1 and Next stays hidden,
     * while name "Den" with code "1234" counts 2 and Next shows.
     */
    public void refreshScreen() {
    	nextButton.setVisibility(View.INVISIBLE);
    	int fieldsFilledIn = 0;
    	if(statName.getText().toString().trim().length() > 0)
    		fieldsFilledIn++;
    	if(statCode.getText().toString().trim().length() > 0)
    		fieldsFilledIn++;
    	if(fieldsFilledIn == 2)
    		nextButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fills the spinner once statInfo has a non-empty wifis array. A null or empty array is looked
     * at again a second later, without holding up the UI thread.
     */
    private void loadWifiSpinner(){
        //Load spinner with wifi SSID options from stat
        //get wifi info
        statInfo info = statInfo.getInstance();
        wifiSsids = info.wifis;
        if (wifiSsids == null)
        {
        	wifiSpinner.postDelayed(new Runnable() {
        		public void run() {
        			loadWifiSpinner();
        		}
        	}, 1000);
        }
        else if (wifiSsids.length==0)
        {
        	wifiSpinner.postDelayed(new Runnable() {
        		public void run() {
        			loadWifiSpinner();
        		}
        	}, 1000);
        }
        else
        {	
        	ArrayList<String> statSeenWifiNameList = new ArrayList<String>();
        	
            // The sort puts stronger signals first, for example strength 80 before 50, and leaves
            // equal strengths in their relative order. The adapter list below is built from the
            // sorted array, so spinner positions match array indexes.
            Arrays.sort(wifiSsids, new Comparator<SsidInfo>() { // SORT BY SIGNAL STRENGTH 
				@Override
				public int compare(SsidInfo a, SsidInfo b) {
					if(a.signalStrength < b.signalStrength)			
						return 1;
					else if(a.signalStrength > b.signalStrength)
						return -1;
					return 0;
				}
	        });
        	
        	for(int i=0; i<wifiSsids.length; i++) // BASED ON SORT ABOVE, PUT SSIDs IN ORDER OF SIGNAL STRENGTH
	        {
        		statSeenWifiNameList.add(wifiSsids[i].ssidName);
	        }
        	AppDelegate d = AppDelegate.getInstance();
        	// The adapter is built with the AppDelegate's stored context, not the fragment's
        	// activity.
        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(d.context, R.layout.wifi_picker, statSeenWifiNameList);
            wifiSpinner.setAdapter(dataAdapter);
        }
    }
    
    private void SaveTimezoneState() {
		(new Thread(new Runnable() {
			public void run() {
				boolean useDst = dstCheckbox.isChecked();
				TimeZone t = TimeZone.values()[timezoneSpinner.getSelectedItemPosition()];
				StatStore s = StatStore.getInstance();
				s.setTimeZoneOffset(t);
				s.setUseDaylightSavings(useDst);
			}
		})).start();
	}
    
    private void canEnableNextButton() {
    }

    @Override
    public void onAttach(Activity a){
        super.onAttach(a);
    }
    
    @Override
    public void onDetach(){
        super.onDetach();
    }

    // for "the user passed us the wifi password & wants to verify it"
    public void verifyWifiPassword() {
        (new SetActiveSSIDTask(this)).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the receiver after onPause has unregistered it means no further broadcasts can
        // reach this destroyed fragment.
        receiver = null;
    }
    
    /**
     * Asks the stat to show its code on its own display. Each call uses a fresh single-thread
     * executor, shut down once its task ends, and it runs on SSID change, help, code focus and
     * resume.
     */
    void displayCode(){
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	executor.execute(new Runnable(){
    		@Override
    		public void run(){
    			// have the stat display its code
    					API.showCode();
    		 	}
    		});
    	// shutdown does not cancel the queued showCode task. It stops new work being accepted and
    	// lets the thread end once that task finishes.
    	executor.shutdown();
    }

    /**
     * Turns the thermostat's reply into one API status code. It holds the fragment only through a
     * weak reference, so a closed screen can be collected while the task runs.
     */
    protected static final class VerifyWifiTask extends AsyncTask<String, Void, Integer>
    {
        private WeakReference<StatInfoFragment> ref;

        private VerifyWifiTask(StatInfoFragment me) {
            ref = new WeakReference<StatInfoFragment>(me);
        }

        @Override
        protected Integer doInBackground(String... params) {
        	Integer result;
            // Status polling is switched on before checking, since onPause may have turned it off.
            API.setKeepVerifyingStatStatus(true);
            // SetActiveSSIDTask starts this task with no parameters, so that path always asks
            // API.checkStatStatus.
            if (params == null || params.length == 0) {
                result = API.checkStatStatus(0);
            } else {
                try {
                    String json = params[0];
                    if (TextUtils.isEmpty(json)) {
                        result = API.checkStatStatus(0);
                    } else {
                        // With a JSON reply, "success" decides the result directly.
                        // Boolean.parseBoolean ignores case, so "TRUE" gives STATUS_OK, while
                        // "yes" or "false" gives STATUS_OTHER_ERROR. A missing field or
                        // unparseable JSON falls back to checkStatStatus(0).
                        JSONObject o = new JSONObject(json);
                        String s = o.optString("success", "");
                        if (TextUtils.isEmpty(s)) {
                            result = API.checkStatStatus(0);
                        }
                        else {
                            boolean success = Boolean.parseBoolean(s);
                            if (success) {
                                result = API.STATUS_OK;
                            }
                            else {
                                result = API.STATUS_OTHER_ERROR; // invalid command
                            }
                        }
                    }
                } catch (JSONException e) {
                    result = API.checkStatStatus(0);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            final StatInfoFragment me = ref.get(); // the fragment may be gone by now
            if(me==null) return;
            
            Log.d("API", "Value of return: "+code);
            AppDelegate.myLog("onPostExecute: Value of return: "+code);
            // On success the reconnect runs on a new thread so the UI thread is not held. The
            // screen change is then posted back through the spinner view to run on the UI thread.
            if (code == API.STATUS_OK) {
            	(new Thread(new Runnable() {
                    public void run() {
                    	networkManager.getInstance(Application.getAppContext()).setKeepLoop(false);
            			AppDelegate.myLog("onPostExecute: Verified. ready to go. connect back to network");
            			networkManager.getInstance(Application.getAppContext()).connectBackToNet();
            			me.spinner.post(new Runnable() {
            				public void run() {
                    			// Moving on also requires the status saved by SetActiveSSIDTask to
                    			// contain "success" and the fragment to still have an activity.
                    			// Otherwise only the busy overlay is hidden.
                    			// commitAllowingStateLoss lets the change go through even if the
                    			// activity's state was already saved.
                    			if(me.status != null && me.status.contains("success") && me.getActivity() != null ) {
        				        	SwitchToNetFragment next = new SwitchToNetFragment();
                					Bundle b = new Bundle();
                					b.putBoolean(Application.NEW_USER_EXTRA, me.isNewUser);
                					next.setArguments(b); 
        				        	FragmentTransaction transaction = (me.getFragmentManager()).beginTransaction();
        				        	transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
        				        	transaction.addToBackStack(null);
        				        	transaction.replace(R.id.main_activity, next);
        				        	transaction.commitAllowingStateLoss();
                    			}
        						me.spinner.stopShowingBusyIndicator();
        						me.spinnerlayout.setVisibility(View.GONE);
            				}
                    	});
                    }
                })).start();
            } else {
                // The busy overlay is hidden before the incomplete check, so an incomplete status
                // leaves no overlay while verification waits for the next onResume.
                me.spinner.stopShowingBusyIndicator();
                me.spinnerlayout.setVisibility(View.GONE);
                Activity act = me.getActivity();

                if(act != null){
                	// The message defaults to invalid_password. STATUS_OTHER_ERROR and
                	// STATUS_DHCP_ERROR each pick their own message, and any other code, such as
                	// an unknown value, keeps the password message.
                	int message = R.string.invalid_password;
                    if(code == API.STATUS_OTHER_ERROR) { /*"invalid command"*/
                    	message = R.string.invalid_other;
                    }
                    if(code == API.STATUS_DHCP_ERROR) /*dhcp error*/
                    	message = R.string.invalid_dhcp;
                    if(code == API.STATUS_INCOMPLETE) { // just continue waiting
                    	me.continueVerifying = true;
                    	return;
                    }
                    String messageString = Application.getAppContext().getString(message);
                    me.wifiPassword.setTextColor(Application.getAppContext().getResources().getColor(R.color.red_warning_color));
                    // After a failure the code field is cleared and unlocked and codeValidated is
                    // reset, so the next Next press sends a fresh code before trying the password
                    // again.
                    me.statCode.setText("");
                    me.statCode.setEnabled(true);
                    me.wifiPassword.requestFocus();
                    me.codeValidated = false;

                    AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(act);
                    dialogbuilder.setTitle("Oops, something went wrong.");
                    dialogbuilder.setMessage(messageString);
                    dialogbuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
                    AlertDialog dialog = dialogbuilder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Sends the chosen network and password to the thermostat, then hands off to VerifyWifiTask
     * unless the password was missing.
     */
    protected static final class SetActiveSSIDTask extends AsyncTask<Void, Void, String> {

        private WeakReference<StatInfoFragment> ref;

        private SetActiveSSIDTask(StatInfoFragment frag) {
            ref = new WeakReference<StatInfoFragment>(frag);
        }

        @Override
        protected String doInBackground(Void... params) {
            StatInfoFragment me = ref.get();
            if(me==null) return null;

            StatStore s = StatStore.getInstance();
            try{
            	String password = me.wifiPassword.getText().toString();
				// an open network needs no password
                if (me.wifiSsids[me.wantedSsid].encryption == WifiEncryptionType.WLAN_SECURITY_NONE) {
					// Secured networks with an empty password are stopped before anything is sent.
					// The thermostat is asked to show its code, and the "missing password" marker
					// makes onPostExecute show the invalid-password dialog.
					password = "";
				} else if (TextUtils.isEmpty(password)) {
                	API.showCode();
                	return "missing password";
				}
				// The password is stored on the shared SsidInfo entry itself. The reply from
				// setActiveSsid is kept in status, which VerifyWifiTask later checks for
				// "success".
				me.wifiSsids[me.wantedSsid].ssidPassword = password;
                me.status = s.setActiveSsid(me.wifiSsids[me.wantedSsid]);
                Log.d("debug - wifiSelection", "connecting to ssid: "+me.wifiSsids[me.wantedSsid].ssidName);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return me.status;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            StatInfoFragment me = ref.get();
            if(me != null) {
				// Only the "missing password" marker stops the chain. Any other result, including
				// null, still starts VerifyWifiTask, which asks the thermostat for its status.
				if (!TextUtils.isEmpty(s) && "missing password".equals(s)) {
					me.spinner.stopShowingBusyIndicator();
					me.spinnerlayout.setVisibility(View.GONE);
					AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(me.getActivity());
					dialogbuilder.setTitle("Oops, something went wrong.");
					dialogbuilder.setMessage(Application.getAppContext().getString(R.string.invalid_password));
					dialogbuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							d.dismiss();
						}
					});
					AlertDialog dialog = dialogbuilder.create();
					dialog.show();
					return;
				}
                (new VerifyWifiTask(me)).execute();
            }
        }

    }


}
