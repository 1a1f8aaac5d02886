/*
 * Shows a setup screen that tries to put the device back on the wifi network remembered in
 * networkManager.wanWifiInfo, then opens the next setup fragment. onCreateView starts a
 * ReconnectToNetworkTask, which disables the ad hoc network and calls connectBackToNet a few times
 * in the background, then updates the labels and the next button on the main thread. While the
 * fragment is resumed, a receiver checks each connectivity broadcast against the remembered SSID.
 * On a match it posts a MoverToNextScreen to the main-looper handler, which moves on without a
 * tap. onPause unregisters the receiver, and onStop sets the task's isDone flag so its loop stops
 * and its result is ignored.
 */
package com.solvalor.pro1wifi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvalor.widgets.BusyIndicator;

import java.lang.ref.WeakReference;

import networkServices.API;
import networkServices.networkManager;

/**
 * A simple {@link Fragment} subclass that reconnects the device to the
 * previously used wifi network and then moves on to the next setup screen.
 */
public class SwitchToNetFragment extends Fragment {
    private static final String TAG = "SwitchToNetFragment";

    /**
     * Set from the arguments in setArguments and used to choose the next screen: PremisesFragment
     * when false, or AddressFragment with addressType "thermostat" when true.
     */
    private boolean isNewUser = false;
    /**
     * Assigned in onAttach only when the activity implements OnFragmentInteractionListener,
     * otherwise it stays null; onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;
    private BusyIndicator progressBar;
    private TextView directions,ssidLabel;
    private View busyView;
    private Button nextButton, cancelButton;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Latches true after the first matching broadcast so later broadcasts cannot post a second
        // MoverToNextScreen; nothing in this class resets it.
        boolean foundNetwork=false;
        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Locks on the fragment instance, so handling of one broadcast finishes before the
                // next is handled.
                synchronized (SwitchToNetFragment.this){

                    // Needs an attached activity; registration in onResume and removal in onPause
                    // keep this handler inside that window.
                    WifiManager wifiManager =  (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                    Log.d(TAG,"ssid: "+ssid);
                    Log.d(TAG,"netId: "+wifiInfo.getNetworkId());

                    // A network id of -1 and an SSID of "0x" are treated as not connected yet, so
                    // those broadcasts are ignored.
                    if ((!foundNetwork )&&
                            (wifiInfo.getNetworkId() != -1)&&
                            ((ssid != null) && (!"0x".equals(ssid)))&&
                            (wifiInfo.getNetworkId() > -1)){

                        Log.d(TAG,"ssid: "+ssid);
                        WifiInfo info = networkManager.getInstance(Application.getAppContext()).wanWifiInfo;

                        // Making sure the SSID is non-null, we're not trying to connect to stats, we had previously
                        // connected to some non-stat network, and we're trying to reconnect to the same wifi name
                        if ((ssid != null)&&(info != null)&&(! ssid.matches("tstat-[\\d\\D]{4}"))&&
                                (info.getNetworkId() != -1)&&
                                (ssid.trim().startsWith(info.getSSID())))
                        {                            //connected to router
                            foundNetwork = true;
                            ssidLabel.setText("Connected to: "+ssid);
                            progressBar.setVisibility(View.INVISIBLE);
                            busyView.setVisibility(View.GONE);
                            directions.setText(getString(R.string.switch_to_net_directions3));

                            // Queued on the main looper, so navigation runs after this onReceive
                            // returns and releases the lock.
                            handler.post(new MoverToNextScreen(SwitchToNetFragment.this));
                        } else {
                            // On some other network, such as a thermostat's own network, the SSID
                            // is shown but there is no way forward.
                            ssidLabel.setText("Connected to: "+ssid);
                            nextButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Bound to the main looper so posted runnables touch views and start fragment transactions on
     * the UI thread.
     */
    private MyHandler handler = new MyHandler(Looper.getMainLooper());
    /**
     * Cleared in onStop; onCreateView makes a new task each time the view is built.
     */
    private ReconnectToNetworkTask task = null;
    public SwitchToNetFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     *
     * @return A new instance of fragment SwitchToNetFragment.
     */
    public static SwitchToNetFragment newInstance(String param1, String param2) {
        // The two parameters are ignored and the bundle is empty, so setArguments leaves isNewUser
        // false.
        SwitchToNetFragment fragment = new SwitchToNetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Read here so the flag is set as soon as the arguments are attached, before any lifecycle
        // callback; a missing key gives false.
        isNewUser = args.getBoolean(Application.NEW_USER_EXTRA, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppDelegate.myLog("creating SwitchToNetFragment");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_switch_to_net, container, false);
        directions = v.findViewById(R.id.directions);
        nextButton = v.findViewById(R.id.stn_nextButton);
        ssidLabel = v.findViewById(R.id.ssidView);
        progressBar = v.findViewById(R.id.progressBarSpinner);
        busyView = v.findViewById(R.id.busyLayout);
        cancelButton = v.findViewById(R.id.cancelFlipButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TAG","onClick");
                // Clearing the listener and disabling the button stop a double tap from committing
                // a second transaction.
                nextButton.setOnClickListener(null);
                nextButton.setEnabled(false);

                Bundle b = new Bundle();
                b.putBoolean(Application.NEW_USER_EXTRA, isNewUser);
                Fragment nextFragment;
                if (!isNewUser)
                    nextFragment = new PremisesFragment();
                else {
                    nextFragment = new AddressFragment();
                    b.putString("addressType", "thermostat");
                }
                nextFragment.setArguments(b);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
                // Named after the fragment's class, so Back returns to this screen.
                transaction.addToBackStack(nextFragment.getClass().getName());
                transaction.replace(R.id.main_activity, nextFragment,nextFragment.getClass().getName());
                transaction.commit();
            }
        });

        // Stays hidden until the task confirms a connection to the remembered network.
        nextButton.setVisibility(View.GONE);
        networkManager.getInstance(Application.getAppContext());

        task = new ReconnectToNetworkTask(this);
        task.execute();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment frag = new LoginFragment();
                Bundle b = new Bundle();
                b.putBoolean("hasflippedBefore",true);
                frag.setArguments(b);

                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, unwinding
                // the whole flow.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setPastPointOfNoReturn(true);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregister in onPause, so broadcasts are handled only while this screen
        // is resumed.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (task != null) {
            // The background loop sees this at its next check and exits, and onPostExecute then
            // returns without touching views.
            task.isDone = true;
            task = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When the activity does not implement the interface the cast fails and the listener
            // stays null.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // the listener is optional
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was already unregistered in onPause, which always runs before onDestroy.
        receiver = null;

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Static, so it holds no reference to the fragment; it only fixes the looper.
     */
    public static class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Holds the fragment weakly so a queued runnable does not keep a destroyed screen alive; if
     * the fragment is gone, run does nothing. Its steps are the same as the next button's click
     * handler.
     */
    public static final class MoverToNextScreen implements Runnable {
        WeakReference<SwitchToNetFragment> me;
        protected MoverToNextScreen(SwitchToNetFragment me) {
            this.me = new WeakReference<>(me);
        }
        @Override
        public void run() {

            Log.d("TAG","onClick");
            SwitchToNetFragment net = me.get();
            if (net != null) {
                // Disabled here too, so a tap that arrives after the automatic move cannot start a
                // second transaction.
                net.nextButton.setOnClickListener(null);
                net.nextButton.setEnabled(false);

                Bundle b = new Bundle();
                b.putBoolean(Application.NEW_USER_EXTRA, net.isNewUser);
                Fragment nextFragment;
                if (!net.isNewUser)
                    nextFragment = new PremisesFragment();
                else {
                    nextFragment = new AddressFragment();
                    b.putString("addressType", "thermostat");
                }
                nextFragment.setArguments(b);

                FragmentTransaction transaction = net.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
                transaction.addToBackStack(nextFragment.getClass().getName());
                transaction.replace(R.id.main_activity, nextFragment, nextFragment.getClass().getName());
                transaction.commit();
            }
        }
    }

    protected static final class ReconnectToNetworkTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Looked up once, on the main thread, when the task is constructed.
         */
        networkManager netManager = networkManager.getInstance(Application.getAppContext());
        /**
         * Written on the main thread in onStop and read in the background loop, hence volatile.
         */
        private volatile boolean isDone=false;
        WeakReference<SwitchToNetFragment> ref;
        private ReconnectToNetworkTask(SwitchToNetFragment fr) {
            this.ref = new WeakReference<>(fr);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SwitchToNetFragment fr = this.ref.get();
            if (fr != null) {
                // With a known network the message names it; the busy indicator is started only in
                // the unknown-network branch below.
                if ((netManager != null)&&(netManager.wanWifiInfo != null)) {
                    Log.d(TAG, "Attempting to reconnect network");
                    fr.directions.setText(fr.getString(R.string.switch_to_net_directions1)
                            + "\n\nTrying to reconnect with " + netManager.wanWifiInfo.getSSID());
                }
                if (netManager.wanWifiInfo == null) {
                    fr.directions.setText("Previous working network is unknown.\n\n"
                            + fr.getString(R.string.switch_to_net_directions2));
                    fr.progressBar.startShowingBusyIndicator();
                    fr.busyView.setVisibility(View.VISIBLE);
                    fr.nextButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            netManager.setKeepLoop(false);
            int count = 0;
            boolean onNet = false;

            if (netManager.wanWifiInfo != null) {
                Log.d(TAG, "reconnecting to network "+netManager.wanWifiInfo.getSSID());
            } else {
                Log.d(TAG,"no wifi network to reconnect to");
            }

            API.disableAdHocNetwork();
            // The post-increment tests count 0, 1, 2 and 3, so there are at most four attempts.
            // The loop also ends on success or once isDone is set. The logged count runs from 1 to
            // 4, and a failed fourth attempt still sleeps one second before the loop ends.
            while ((count++ <= 3)&&(!onNet)&&(!isDone)) {
                Log.d(TAG,"Not on net, count: "+count);
                netManager.setWantedStat(null);
                onNet= netManager.connectBackToNet();

                if (!onNet)
                    try {
                        Log.d(TAG,"nap time. Sleeping for 1 second");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The interrupt is only logged; the loop goes on to its next check.
                        e.printStackTrace();
                    }
            }
            Log.d(TAG,"done. value of onNet: "+onNet);
            return onNet;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            super.onPostExecute(connected);
            // The fragment has stopped since the task began, so the result is ignored.
            if (isDone)
                return;

            SwitchToNetFragment fr = this.ref.get();
            if (fr != null) {
                Log.d(TAG,"did we connect? "+connected);
                if (!connected) {
                    // With no remembered network there is nothing to name, so a generic message is
                    // shown.
                    if (netManager.wanWifiInfo == null) {
                        fr.directions.setText("Please connect to the internet.");
                    }
                    else {
                        fr.directions.setText("Failed to reconnect to " + netManager.wanWifiInfo.getSSID() + ".\n\n" + fr.getString(R.string.switch_to_net_directions2));
                    }
                    fr.progressBar.stopShowingBusyIndicator();
                    fr.busyView.setVisibility(View.GONE);
                } else {
                    // Checks that the fragment is still attached before reading wifi state and
                    // updating views.
                    if (fr.getActivity() != null) {
                        WifiManager wifiManager = (WifiManager) Application.getAppContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        // Stricter than the receiver: the whole trimmed SSID must equal the
                        // remembered one, ignoring case, so "HomeNet5G" fails here against
                        // "HomeNet" although the receiver accepts it.
                        if ((ssid != null) && (!ssid.matches("tstat-[\\d\\D]{4}")) &&
                                (ssid.trim().equalsIgnoreCase(networkManager.getInstance(Application.getAppContext()).wanWifiInfo.getSSID()))) //connected to router
                        {
                            fr.ssidLabel.setText("Connected to: " + ssid);
                            fr.progressBar.setVisibility(View.INVISIBLE);
                            fr.busyView.setVisibility(View.GONE);
                            fr.directions.setText(fr.getString(R.string.switch_to_net_directions3));
                            // On this path the user must tap next, while the receiver's path moves
                            // on without a tap.
                            fr.nextButton.setVisibility(View.VISIBLE);
                        } else {
                            fr.ssidLabel.setText("Connected to: " + ssid);
                            fr.nextButton.setVisibility(View.GONE);

                        }
                    }
                }
            }
        }


    }
}
