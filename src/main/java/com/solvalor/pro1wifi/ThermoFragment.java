/*
 * Runs the thermostat-pairing screen. It lists nearby thermostat Wi-Fi networks in a spinner,
 * joins the one the user picks, then reads the thermostat's details step by step before replacing
 * itself with StatInfoFragment. A loader thread merges networkManager's filtered scan list into a
 * shared SSID-to-ScanResult map about every five seconds and passes the names to a main-looper
 * Handler that fills the spinner; a broadcast receiver merges fresh scan results into the same
 * map. Pressing connect asks networkManager to join the chosen network, clears the stored details
 * and starts a gather thread. That thread waits for an SSID containing "tstat", then fills each
 * empty statInfo field from StatStore, advancing the progress image and step label. Background
 * threads reach the fragment only through the static reference set in onStart and cleared in
 * onStop, and they stop when it is null or their own flag is set.
 */
package com.solvalor.pro1wifi;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvalor.adapters.ThermostatSpinnerAdapter;

import dataTypes.statInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import networkServices.StatStore;
import networkServices.networkManager;

public class ThermoFragment extends Fragment {
    private static final String TAG = "ThermoFragment";
    /**
     * Points to the started instance between onStart and onStop, and is null otherwise. The
     * loader, the gather thread, the handler and the transition read it on each pass and treat
     * null as "the fragment went away".
     */
    private static ThermoFragment me = null;

    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private Button mConnectButton;
    private Button mBackButton;
    private Button mNextButton;

    private ImageView progressBar;


    private Spinner wifiSpinner;
    /**
     * SSID chosen in the spinner. It is the lookup key into resultsMap when connect is pressed.
     */
    private String desiredStat;

    private TextView mStatusLabel;
    private TextView mWifiStatusLabel;

    /**
     * Cleared on the first real spinner choice. While it stays true, the gather loop keeps
     * restarting the spinner loader.
     */
    private boolean hasNotPickedWifi = true;
    /**
     * A double, so the division in updateProgressBar is done in floating point. It counts finished
     * gather steps and is shown as "Step: n/12".
     */
    private double partsGathered = 0;

    /**
     * Set in onStop so that TransitionToStatInfo skips its fragment transaction once the fragment
     * is no longer started.
     */
    private boolean isStopped;

    /**
     * Counts updateWifiLabel passes that find a fully read thermostat; every thirtieth pass asks
     * StatStore to show its code again.
     */
    private int counter = 0;
    /**
     * Gate for the gather thread: while false it only sleeps in one-second steps. Connect sets it
     * true, and a new spinner choice sets it false again.
     */
    private boolean okToLoadData = false;
    private boolean isNewUser = false;

    // The scan receiver on the UI thread and the spinner loader thread both use it.
    private Map<String, ScanResult> resultsMap = Collections.synchronizedMap(new LinkedHashMap<String, ScanResult>());
    private ScanResult selectedStat = null;

    /**
     * Holds the details being gathered. A field left null means "still to fetch" in the gather
     * loop, and updateWifiLabel also reads uuid, model and wifis.
     */
    public statInfo thermostatData = null;
    /**
     * Merges newly reported networks into resultsMap and the adapter, but only once the handler
     * has installed an adapter. Before that, the loader thread covers the merge.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();



            if (Application.STAT_NETWORKS_UPDATED_ACTION.equals(action)) {
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) wifiSpinner.getAdapter();
                if (adapter != null) {
                    // Copies the list so that the merge walks a fixed snapshot.
                    List<ScanResult> results = new ArrayList<>(networkManager.wifiFilteredList);
                    updateResultsMap(results);
                }

            }
        }
    };



    /**
     * One instance is reused for every connect press, so its done flag is shared by any threads
     * started on it.
     */
    private CheckOnNewWifiRunnable runnable =new CheckOnNewWifiRunnable();

    private ThermostatSpinnerAdapter dataAdapter = null;

    /**
     * Bound to the main looper so that handleMessage may touch the spinner from messages sent by
     * the loader thread.
     */
    private WifiHandler handler = new WifiHandler(Looper.getMainLooper());

    /**
     * Nulled in onPause, so the next onResume builds a fresh loader whose finished flag starts
     * false.
     */
    private WifiSpinnerLoaderRunnable builder = null;

    /**
     * Keeps the first ScanResult seen for each SSID, so a duplicate name does not replace the
     * stored entry. Because the map is linked, names reach the adapter in first-seen order.
     */
    private void updateResultsMap(List<ScanResult> scanResults) {
        for (ScanResult result : scanResults) {
            String ssid = result.SSID;
            if (!resultsMap.containsKey(ssid)) {
                resultsMap.put(ssid, result);
            }
        }

        ((ThermostatSpinnerAdapter)this.wifiSpinner.getAdapter()).updateResults(new ArrayList<>(resultsMap.keySet()));

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the new-user flag from the arguments; args must be non-null here. The flag is only
        // forwarded to StatInfoFragment.
        isNewUser = args.getBoolean(Application.NEW_USER_EXTRA, false);
    }

    public ThermoFragment() {
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_thermo, container, false);

        AppDelegate.myLog("creating ThermoFragment");

        mStatusLabel = v.findViewById(R.id.statusText);
        progressBar = v.findViewById(R.id.progressBar);

        progressBar.setImageDrawable(getResources().getDrawable(R.drawable.prog_01));
        // The progress image stays hidden until the first gather step calls updateProgressBar.
        progressBar.setVisibility(View.GONE);

        wifiSpinner = (Spinner) v.findViewById(R.id.stat_spinner);
        wifiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = (String) parent.getItemAtPosition(pos);
                // Skips an empty entry and the header row the loader puts at index 0, so only a
                // real network enables connect.
                if ((TextUtils.isEmpty(item)) || ("Available Thermostats".equals(item))) {
                } else {
                    desiredStat = item;
                    hasNotPickedWifi = false;

                    mConnectButton.setVisibility(View.VISIBLE);

                    // hold off data gathering until connect is pressed
                    okToLoadData = false;
                    // Stops the loader after its current sleep, which keeps the spinner list fixed
                    // while the user connects.
                    if (builder != null) {
                        builder.finished = true;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mNextButton = (Button) v.findViewById(R.id.stat_continue_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to the next screen by hand, passing the same new-user flag. The button is
                // shown only when updateWifiLabel finds a fully read thermostat.
                StatInfoFragment next = new StatInfoFragment();
                Bundle b = new Bundle();
                b.putBoolean(Application.NEW_USER_EXTRA, isNewUser);
                next.setArguments(b);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Define specific enter and exit animations
                transaction.setCustomAnimations(
                        R.animator.slide_in_left,  // Enter animation
                        R.animator.slide_out_left, // Exit animation
                        R.animator.slide_in_right,  // Pop enter animation
                        R.animator.slide_out_right // Pop exit animation
                );

                // Putting the transaction on the back stack lets Back return to this screen.
                transaction.addToBackStack(null);
                transaction.replace(R.id.main_activity, next);
                transaction.commit();

            }
        });


        mWifiStatusLabel = (TextView) v.findViewById(R.id.ther_wificonnection);
        // Hides the next button unless the current network is a thermostat whose uuid, model and
        // wifis are already known.
        this.updateWifiLabel();

        mBackButton = (Button) v.findViewById(R.id.fragment_thermo_backButton);
        mBackButton.setEnabled(true);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back by popping the back stack rather than by building a new fragment.
                getFragmentManager().popBackStack();
            }
        });



        mConnectButton = (Button) v.findViewById(R.id.stat_connect_button);
        mConnectButton.setEnabled(true);

        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden so the same selection cannot start the gather thread twice. The next
                // spinner choice shows it again.
                mConnectButton.setVisibility(View.INVISIBLE);
                networkManager m = networkManager.getInstance(Application.getAppContext());
                // Does nothing when no network was picked or the picked name is not in resultsMap.
                if (!TextUtils.isEmpty(desiredStat) && resultsMap.containsKey(desiredStat)) {
                    selectedStat = resultsMap.get(desiredStat);
                    AppDelegate.myLog("Requesting stat: " + selectedStat.SSID);
                    Log.d(TAG, "requesting stat: " + selectedStat.SSID);
                    m.connectToStat(selectedStat);

                    // Restarts the step count. The posted label then reads the count after
                    // updateProgressBar below has run, so it shows "Step: 1/12".
                    partsGathered = 0;
                    // clear any previously gathered info
                    if (thermostatData == null) {
                        thermostatData = dataTypes.statInfo.getInstance();
                    }
                    // Nulling these fields makes the gather loop fetch each one again for the
                    // newly chosen thermostat.
                    thermostatData.gpsCoordinates = null;
                    thermostatData.installerName = null;
                    thermostatData.installerPhone = null;
                    thermostatData.model = null;
                    thermostatData.location.city = null;
                    thermostatData.location.state = null;
                    thermostatData.location.street1 = null;
                    thermostatData.location.zip = null;
                    thermostatData.timezone = null;
                    thermostatData.wifis = null;
                    thermostatData.uuid = null;
                    postStatusUpdate("connecting stat...");
                    updateProgressBar();
                    // Set before the thread starts, so its first pass goes past the gate.
                    okToLoadData = true;

                    checkOnNewWifi();
                }


            }
        });


        isStopped = false;
        // Starts a scan at once; onResume starts another and then begins filling the spinner.
        networkManager.getInstance(Application.getAppContext()).scanForNetworks();
            return v;
    }


    /**
     * Safe to call from worker threads because the work is posted to the label's view. It also
     * hides or leaves the next button and may re-request the code display.
     */
    public void
    updateWifiLabel() {
        mWifiStatusLabel.post(new Runnable() {
            @Override
            public void run() {
                String ssid = getCurrentSsid(Application.getAppContext());
                if (ssid == null) {
                    ssid = "";
                }

                mWifiStatusLabel.setText("Current Wi-Fi: " + ssid);

                // see if we're connected to a thermostat
                if (thermostatData == null) {
                    thermostatData = dataTypes.statInfo.getInstance();
                }
                // The null test cannot pass here since ssid was replaced by an empty string above.
                // The screen counts as ready only when the name contains "tstat" and all three
                // fields are set.
                if ( (ssid == null) || (ssid.contains("tstat") == false)
                || (thermostatData.uuid == null) || (thermostatData.model == null) || (thermostatData.wifis== null)
                ) {
                    mNextButton.setVisibility(View.INVISIBLE);
                    return;
                }
                else {

                    postStatusUpdate("");
                    StatStore s = StatStore.getInstance();
                    counter++;
                    // The display request fires only on every thirtieth ready pass. For example,
                    // counter values 30 and 60 call turnOnCode(null), and 1 to 29 do not.
                    if ((counter % 30) == 0) {
                        s.turnOnCode(null);
                    }
                }

            }
        });
    }

    /**
     * Reads the connected network's name from WifiManager. Android may wrap it in double quotes,
     * which the "tstat" substring checks tolerate. Returns null only when there is no connection
     * info.
     */
    public String
    getCurrentSsid(Context context) {
            String ssid = null;
            WifiManager wmanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo conInfo = wmanager.getConnectionInfo();
            if (conInfo == null) {
                AppDelegate.myLog("conInfo null");
            }
            else {
                ssid = conInfo.getSSID();
                AppDelegate.myLog("conInfo SSID : " +  ssid);

            }


            return ssid;

    }


    @Override
    public void onStart() {
        super.onStart();

        isStopped = false;


        // Publishes this instance to the background threads and the handler.
        me = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.GONE);

        // Register the receiver
        IntentFilter filter = new IntentFilter(Application.STAT_NETWORKS_UPDATED_ACTION);
        // Registered here and unregistered in onPause, so scan updates arrive only while the
        // fragment is resumed.
        getActivity().registerReceiver(receiver, filter);

        // Start scanning for networks
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();

        // populate the spinner
        this.loadStats();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        if (builder != null) {
            // Stops the loader loop after its current sleep, and nulling the field forces a new
            // loader on resume.
            builder.finished = true;
        }
        builder = null;
    }



    @Override
    public void onStop() {
        super.onStop();

        isStopped = true;

        // Clearing the reference makes every loop that reads it exit on its next pass.
        me = null;

        if (runnable != null) {
            // Also ends the gather loop explicitly; a later connect press resets the flag and
            // starts it again.
            runnable.done = true;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        receiver = null;
    }

    public void
    checkOnNewWifi() {
        runnable.done = false;  // a gather that finished or was stopped before is run again
        // A new thread on the same runnable. If an earlier run is still looping, both read the
        // same done flag.
        new Thread(runnable).start();
    }

    /**
     * The shown text is built only from partsGathered; the argument is only logged. The label
     * update is posted so that worker threads may call this.
     */
    public void postStatusUpdate(String statusString) {
        Log.d("debug -  progress", "asking for " + statusString);
        mStatusLabel.post(new Runnable() {
            @Override
            public void run() {
                mStatusLabel.setText("Step: " + (int) partsGathered+ "/12" + "\n\n" +  "Please wait while loading data.");
            }
        });
    }

    /**
     * Counts one finished step and picks a progress image from the count out of 8. For example,
     * partsGathered 1 gives floor(1/8*100) = 12, which falls in the 12..22 range and picks
     * prog_02; 4 gives 50 and picks prog_05.
     */
    public void updateProgressBar() {
        partsGathered++;
        Log.d("debug - progress", "step " + partsGathered + " done.");
        // Handle the progress bar, okay?
        int progress = (int) Math.floor((partsGathered/8) * 100);
        int drawableid = R.drawable.prog_01;
        if (progress >= 0 && progress <= 11) {
            drawableid = R.drawable.prog_01;
        } else if (progress > 11 && progress <= 22) {
            drawableid = R.drawable.prog_02;
        } else if (progress > 22 && progress <= 33) {
            drawableid = R.drawable.prog_03;
        } else if (progress > 33 && progress <= 44) {
            drawableid = R.drawable.prog_04;
        } else if (progress > 44 && progress <= 50) {
            drawableid = R.drawable.prog_05;
        } else if (progress > 50 && progress <= 58) {
            drawableid = R.drawable.prog_06;
        } else if (progress > 58 && progress <= 63) {
            drawableid = R.drawable.prog_07;
        } else if (progress > 63 && progress <= 95) {
            drawableid = R.drawable.prog_08;
        } else if (progress > 95 && progress <= 100) {
            drawableid = R.drawable.prog_09;
        }

        final int drawableid2 = drawableid;
        // Skips the image update when the fragment has no activity. The detached check runs later
        // on the UI thread, just before the views are touched.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!isDetached()) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setImageDrawable(getResources().getDrawable(drawableid2));
                    }
                }
            });
        }
    }

    /**
     * Creates a loader only when none is held. Otherwise it starts another thread on the same
     * instance, and all those threads stop together when its finished flag is set.
     */
    public void loadStats() {
        if (builder == null) {
            builder = new WifiSpinnerLoaderRunnable();
        }
        new Thread(builder).start();
    }

    /**
     * Polls networkManager's filtered list about every five seconds and sends the full name list
     * to the handler, until finished is set or the fragment reference becomes null.
     */
    @SuppressWarnings("deprecation")
    protected static final class WifiSpinnerLoaderRunnable implements Runnable {

        private boolean finished = false;

        WifiSpinnerLoaderRunnable(){
        }

        @Override
        public void run() {

            while (finished == false) {
                // Read once per pass so the whole pass uses a single fragment instance even if
                // onStop clears the static field meanwhile.
                ThermoFragment frag = me;

                if (frag!= null) {
                    networkManager.getInstance(Application.getAppContext());
                    ArrayList<String> tempStatSeenWifiNameList = new ArrayList<>();
                    // Index 0 is always this header; onItemSelected ignores it and the handler
                    // selects it when it builds a new adapter.
                    tempStatSeenWifiNameList.add("Available Thermostats");
                    if (networkManager.wifiFilteredList != null) {
                        Iterator<ScanResult> iterator = networkManager.wifiFilteredList.iterator();
                        while (iterator.hasNext()) {
                            ScanResult cursor = iterator.next();
                            // Same first-seen rule as updateResultsMap, so the receiver and this
                            // loop agree on which ScanResult belongs to each SSID.
                            if (!frag.resultsMap.containsKey(cursor.SSID)) {
                                frag.resultsMap.put(cursor.SSID, cursor);
                            }
                        }
                    }

                    // Sends every known name on each pass, so the handler can rebuild an adapter
                    // from scratch after the view is recreated.
                    tempStatSeenWifiNameList.addAll(frag.resultsMap.keySet());

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("keys", tempStatSeenWifiNameList);

                    Message msg = new Message();
                    msg.setData(bundle);
                    // Hands the list to the main looper, because the spinner may only be touched
                    // there.
                    frag.handler.sendMessage(msg);

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // fragment went away
                    break;
                }
            }
        }
    }


    /**
     * Runs on the main looper, so it may touch the spinner. The first message for a spinner, also
     * one made again after Back, creates the adapter and selects the header. Later messages only
     * add names the adapter lacks.
     */
    private static class WifiHandler extends Handler {

        WifiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // Reads the list under the same "keys" name the loader uses.
                List<String> tempStatSeenWifiNameList = bundle.getStringArrayList("keys");

                ThermoFragment frag = me;
                if (frag != null) {
                    // A missing adapter on the spinner means a new view, so a stale dataAdapter
                    // from an earlier view is not reused.
                    if (frag.dataAdapter == null || frag.wifiSpinner.getAdapter() == null) {
                        frag.dataAdapter = new ThermostatSpinnerAdapter(frag.getActivity(), android.R.layout.simple_spinner_item, tempStatSeenWifiNameList);
                        frag.dataAdapter.setDropDownViewResource(R.layout.wifi_picker);
                        frag.wifiSpinner.setAdapter(frag.dataAdapter);
                        frag.wifiSpinner.setSelection(0);
                        frag.wifiSpinner.setVisibility(View.VISIBLE);
                    } else {
                        frag.dataAdapter.addMissing(tempStatSeenWifiNameList);
                        frag.dataAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * Posted to the main looper once gathering ends. It replaces this screen with
     * StatInfoFragment, carrying the new-user flag.
     */
    protected static final class TransitionToStatInfo implements Runnable {

        @Override
        public void run(){
            ThermoFragment frag = me;
            if (frag != null) {
                // Asks StatStore to show the thermostat's code once more before leaving this
                // screen.
                StatStore.getInstance().turnOnCode(null);

                StatInfoFragment next = new StatInfoFragment();
                Bundle b = new Bundle();
                b.putBoolean(Application.NEW_USER_EXTRA, frag.isNewUser);
                next.setArguments(b);
                // Skips the transaction after onStop. The code request above has already been sent
                // either way.
                if (frag.isStopped == false) {
                    FragmentTransaction transaction = frag.getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(
                        R.animator.slide_in_left,
                        R.animator.slide_out_left
                    );
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.main_activity, next);
                    // Commits even if the activity state was already saved, so the move is not
                    // refused with an exception in that case.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }
    /**
     * The gather thread. It waits for connect, then for a "tstat" network, then fetches each
     * missing statInfo field, and repeats passes until a pass fetches everything it tried. When it
     * ends normally it fills the counter to 12 and posts the transition.
     */
    protected static final class CheckOnNewWifiRunnable implements Runnable {

        /**
         * Set to true when a "tstat" network is seen, reset to false by any fetch that returns
         * nothing, and set to true by onStop to end the loop.
         */
        private boolean done = false;

        CheckOnNewWifiRunnable() {

        }

        @Override
        public void run() {
            AppDelegate.myLog("gatherData: attempting to update stat now.");
            String ssid;
            Context ctx = Application.getAppContext();
            networkManager m = networkManager.getInstance(ctx);

            // Local to one run, so turnOnCode is sent once per run even though the loop may make
            // many passes.
            boolean codeDisplayRequested = false;

            while (done == false) {
                ThermoFragment frag = me;

                if (frag != null) {

                    // Busy-waits here until connect is pressed; onItemSelected can send the loop
                    // back here by clearing okToLoadData.
                    if (frag.okToLoadData == false) {
                        AppDelegate.myLog("gatherData: not OK to load Data. sleeping for 1 second and continuing.");

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // fill in the wifi spinner.
                    if (frag.hasNotPickedWifi) {
                        AppDelegate.myLog("gatherData: No wifi selected. loading stats.");
                        frag.loadStats();
                    }

                    // Read each pass so the loop notices when the phone actually joins the
                    // thermostat network after connectToStat.
                    ssid = frag.getCurrentSsid(ctx);
                    AppDelegate.myLog("gatherData: ssid: " + ssid);
                    // Waits three seconds when there is no connection info, then carries on with
                    // the rest of the pass.
                    if (ssid == null) {
                        AppDelegate.myLog("gatherData: ssid null, sleep time");

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    if ((ssid != null) && (ssid.contains("tstat"))) {
                        AppDelegate.myLog("gatherData: ssid contains tstat");
                        frag.postStatusUpdate("connected to stat...");
                        frag.updateWifiLabel();
                        // Assumes this pass will finish; each fetch below that comes back empty
                        // turns it back to false so that another pass runs.
                        done =true;
                        frag.thermostatData = dataTypes.statInfo.getInstance();
                        SharedPreferences prefs = Application.getPreferences();
                        // Each read falls back to an empty string rather than null, so the null
                        // checks on city, state, street1 and zip below find these fields already
                        // filled.
                        frag.thermostatData.location.street1 = prefs.getString("billingstreet1", "");
                        frag.thermostatData.location.street2 = prefs.getString("billingstreet2", "");
                        frag.thermostatData.location.city = prefs.getString("billingcity", "");
                        frag.thermostatData.location.state= prefs.getString("billingstate", "");
                        frag.thermostatData.location.zip = prefs.getString("billingzip", "");

                        AppDelegate.myLog("gatherData: updated stat location info");

                        StatStore s = StatStore.getInstance();
                        if (!codeDisplayRequested) {
                            AppDelegate.myLog("gatherData: display code");
                            s.turnOnCode(null);
                            codeDisplayRequested = true;
                        }

                        // The uuid step sets done on its own result, which is safe only because it
                        // comes first; the later steps can only lower done.
                        if (TextUtils.isEmpty(frag.thermostatData.uuid)) {
                            Log.d("debug", "getting uuid");
                            AppDelegate.myLog("gatherData: getting uuid");
                            frag.postStatusUpdate("Gathering serial number...");
                            frag.thermostatData.uuid = s.getUuid();
                            done=false;
                            if (TextUtils.isEmpty(frag.thermostatData.uuid) == false) {
                                AppDelegate.myLog("gatherData: serial done : " + frag.thermostatData.uuid);
                                Log.d(TAG, "found UUID " + frag.thermostatData.uuid);
                                frag.updateProgressBar();
                                done = true;
                            } else {
                                AppDelegate.myLog("gatherData: serial not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.gpsCoordinates == null) {
                            Log.d("debug", "getting gpsCoordinates");
                            AppDelegate.myLog("gatherData: getting coordinates");
                            frag.postStatusUpdate("Gathering location information...");
                            frag.thermostatData.gpsCoordinates = s.getGpsString();
                            if (frag.thermostatData.gpsCoordinates != null) {
                                AppDelegate.myLog("gatherData: coord done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: coord not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.installerName == null) {
                            Log.d("debug", "getting installerName");
                            AppDelegate.myLog("gatherData: installerName");
                            frag.postStatusUpdate("Gathering installer information...");
                            frag.thermostatData.installerName = s.getInstallerName();
                            if (frag.thermostatData.installerName != null) {
                                AppDelegate.myLog("gatherData: name done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: name not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.installerPhone == null) {
                            Log.d("debug", "getting installerPhone");
                            AppDelegate.myLog("gatherData: installerPhone");
                            frag.postStatusUpdate("Gathering installer contact information...");
                            frag.thermostatData.installerPhone = s.getInstallerPhone();
                            if (frag.thermostatData.installerPhone != null) {
                                AppDelegate.myLog("gatherData: phone done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: phone not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.model == null) {
                            Log.d("debug", "getting model");
                            AppDelegate.myLog("gatherData: getting model");
                            frag.postStatusUpdate("Gathering model information...");
                            frag.thermostatData.model = s.getModelName();
                            // An empty model name counts as not found, so the step is retried on
                            // the next pass.
                            if (frag.thermostatData.model.length() == 0) {
                                frag.thermostatData.model = null;
                            }
                            if (frag.thermostatData.model != null) {
                                AppDelegate.myLog("gatherData: model done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: model not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.location.city == null) {
                            Log.d("debug", "getting city");
                            AppDelegate.myLog("gatherData: city");
                            frag.postStatusUpdate("Gathering city...");
                            frag.thermostatData.location.city = s.getCity();
                            if (frag.thermostatData.location.city != null) {
                                AppDelegate.myLog("gatherData: city done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: city not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.location.state == null) {
                            Log.d("debug", "getting state");
                            AppDelegate.myLog("gatherData: getting state");
                            frag.postStatusUpdate("Gathering state...");
                            frag.thermostatData.location.state = s.getState();
                            if (frag.thermostatData.location.state != null) {
                                AppDelegate.myLog("gatherData: state done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: state not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.location.street1 == null) {
                            Log.d("debug", "getting street1");
                            AppDelegate.myLog("gatherData: getting street1");
                            frag.postStatusUpdate("Gathering street...");
                            frag.thermostatData.location.street1 = s.getStreet();
                            if (frag.thermostatData.location.street1 != null) {
                                AppDelegate.myLog("gatherData: street done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: street not done");
                                done = false;
                            }
                        }

                        if (frag.thermostatData.location.zip == null) {
                            Log.d("debug", "getting zip");
                            AppDelegate.myLog("gatherData: getting zip");
                            frag.postStatusUpdate("Gathering zip...");
                            frag.thermostatData.location.zip = s.getZip();
                            if (frag.thermostatData.location.zip != null) {
                                AppDelegate.myLog("gatherData: ZIP done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: ZIP not done");
                                done = false;
                            }
                        }

                        // Each remaining step follows the same pattern: fetch only while the field
                        // is null, advance the progress on success, and keep the loop going on a
                        // null result.
                        if (frag.thermostatData.timezone == null) {
                            AppDelegate.myLog("gatherData: getting tz");
                            frag.postStatusUpdate("Gathering timezone...");
                            frag.thermostatData.timezone = s.getTimeZoneOffset();
                            if (frag.thermostatData.timezone != null) {
                                AppDelegate.myLog("gatherData: TZ done");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: TZ not done");
                                done = false;
                            }

                        }

                        if (frag.thermostatData.wifis == null) {
                            Log.d("debug", "getting wifis");
                            AppDelegate.myLog("gatherData: getting WIFIs" );
                            frag.postStatusUpdate("Looking for local wifi access points...");
                            frag.thermostatData.wifis = s.getAllSsids();
                            if (frag.thermostatData.wifis != null) {
                                AppDelegate.myLog("gatherData: WIFIsdone");
                                frag.updateProgressBar();
                            } else {
                                AppDelegate.myLog("gatherData: WIFIs not done");
                                done = false;
                            }

                        }



                    }

                    // Refreshes the Wi-Fi label and the next button after every pass, whether or
                    // not the network is a thermostat yet.
                    frag.updateWifiLabel();

                    try {
                        // A short pause between passes; failed fetches are retried roughly ten
                        // times a second plus the fetch time.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // fragment went away
                    done = true;
                    // Leaves without the transition, so an unfinished gather is dropped once the
                    // fragment stops.
                    AppDelegate.myLog("gatherData: fragment not found. this probalby isn't a good sign, returning now." );

                    return;
                }

            }


            ThermoFragment frag = me;
            if (frag != null) {
                // Fills the counter up to 12 whatever number of steps were counted. For example,
                // after 7 counted steps it posts five "complete" updates, and the label ends at
                // "Step: 12/12".
                while ((int) frag.partsGathered < 12) {
                    frag.postStatusUpdate("complete");
                    frag.partsGathered++;
                }
                // now we can call out to the next page
                new Handler(Looper.getMainLooper()).post(new TransitionToStatInfo());

            }
        }
    }
}
