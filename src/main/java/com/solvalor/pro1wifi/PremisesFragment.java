/*
 * Lets the user pick a premise for the stat. On resume it loads the user's premises from the API
 * in the background using the stored credentials, appends a final "Other" entry and shows them in
 * a list. Choosing "Other" or the new-premise button opens AddressFragment. Choosing a real
 * premise registers the stat with it, logs in again, and opens a WebFragment at an auto-login URL
 * built from the username and the returned token. A failed registration hides the list and shows
 * the message with a reset button; like the home flip button, the reset button clears the back
 * stack and returns to LoginFragment.
 */
package com.solvalor.pro1wifi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalor.adapters.PremisesAdapter;
import com.solvalor.widgets.BusyIndicator;

import dataTypes.Premise;
import dataTypes.RegistrationPayload;
import dataTypes.URLs;

import java.util.ArrayList;
import java.util.List;

import networkServices.API;

/**
 * This fragment allows end users to select Premises to which the stat with have to connect to. A list of the premises are given out as a list that users can click on. 
 * If the stat has not been used before or no premises found for a user, an option to create his or her premise will be displayed.
 */
public class PremisesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private TextView busyMessage;
	private BusyIndicator busyIndicator;
	private ListView premisesList;
	private View busyLayout;
	/**
	 * Null until the first load finishes; after that it always ends with the synthetic "Other"
	 * premise, which onItemClick relies on.
	 */
	private List<Premise> premises = null;
	private TextView errorText;
	private Button resetButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_premises, container, false);
		busyIndicator = (BusyIndicator) v.findViewById(R.id.progressSpinner);
		busyLayout = v.findViewById(R.id.busyLayout);
		busyMessage = (TextView) v.findViewById(R.id.busyMessage);
		
		errorText = (TextView) v.findViewById(R.id.errorText);
		resetButton = (Button) v.findViewById(R.id.resetButton);
		
		resetButton.setOnClickListener(this);

		v.findViewById(R.id.fragment_premises_backButton).setOnClickListener(this);
		v.findViewById(R.id.new_premise_button).setOnClickListener(this);
		v.findViewById(R.id.homeFlipButton).setOnClickListener(this);
		premisesList = (ListView) v.findViewById(R.id.premiseList);
		premisesList.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("TAG", "premises: " + premises);
		AppDelegate.myLog("premises: " + premises);
		// Reloads when nothing has loaded yet, or when the only entry has no premise id, which
		// covers the lone "Other" row left by an empty or failed load when its id is unset.
		if (premises == null || premises.size() == 0 || (premises.size() == 1 && TextUtils.isEmpty(premises.get(0).getPremise_id())))
			loadPremises();
		// The error views are reset on every resume, so an earlier registration failure is not
		// shown again.
		premisesList.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);
		busyMessage.setText(R.string.premises_loading);
	}

	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
	}

	private void loadPremises()
	{
		AsyncTask<Void, Void, List<Premise>> getPremisesAPI = new AsyncTask<Void, Void, List<Premise>>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				busyIndicator.startShowingBusyIndicator();
				busyLayout.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<Premise> doInBackground(Void... params)
			{
				Log.d("TAG", "getting premises now....");
				SharedPreferences prefs = Application.getPreferences();
				String username = prefs.getString(Application.getPrefKey(R.string.username_pref), "");
				String password = prefs.getString(Application.getPrefKey(R.string.password_pref), "");
				// Missing credentials skip the network call and return null, which onPostExecute
				// treats like an empty result.
				return (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) ? null : API.listPremises(username, password);
			}

			@Override
			protected void onPostExecute(List<Premise> premises)
			{
				super.onPostExecute(premises);
				Log.d("TAG", "Got Premises:  " + ((premises != null) ? premises.size() : "<null>"));
				busyIndicator.stopShowingBusyIndicator();
				busyLayout.setVisibility(View.GONE);
				// A null result becomes an empty list before "Other" is appended, so the list is
				// never empty; two premises from the API give three rows, with "Other" at position
				// 2.
				if (premises == null)
					premises = new ArrayList<Premise>();
				Premise p = new Premise();
				p.setAddress("Other");
				premises.add(p);
				// The field is only replaced here on the UI thread, so onItemClick indexes the
				// same list the adapter shows.
				PremisesFragment.this.premises = premises;
				premisesList.setAdapter(new PremisesAdapter(getActivity(), -1, -1, premises));

			}

		};
		getPremisesAPI.execute();
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		if (R.id.new_premise_button == id)
		{
			Fragment f = new AddressFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
			transaction.replace(R.id.main_activity, f, f.getClass().getName());
			transaction.addToBackStack(f.getClass().getName());
			transaction.commit();
		}
		else if (R.id.homeFlipButton == id || R.id.resetButton == id)
		{
			Fragment frag = new LoginFragment();
			final Bundle b = new Bundle();
			// Tells LoginFragment the user has already flipped, as opposed to the tipId argument
			// MainActivity passes on a fresh start.
			b.putBoolean("hasflippedBefore", true);
			frag.setArguments(b);
			// Pops every back-stack entry so the login fragment replaces a clean stack and back
			// cannot return to earlier screens.
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.main_activity, frag);
			transaction.commit();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions past the list are ignored. The last position is always the appended "Other"
		// row, which opens AddressFragment with NEW_USER_EXTRA false instead of registering.
		if (premises.size() > position)
			if (position == premises.size() - 1)
			{
				AddressFragment frag = new AddressFragment();
				final Bundle b = new Bundle();
				b.putBoolean(Application.NEW_USER_EXTRA, false);
				frag.setArguments(b);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
				transaction.addToBackStack(frag.getClass().getName());
				transaction.replace(R.id.main_activity, frag, frag.getClass().getName());
				transaction.commit();
			}
			else
			{
				Premise item = premises.get(position);

				SharedPreferences prefs = Application.getPreferences();
				// Credentials are read on the UI thread before the task starts and captured by it;
				// if either is empty, doInBackground returns null without calling the API.
				final String username = prefs.getString(Application.getPrefKey(R.string.username_pref), "");
				final String password = prefs.getString(Application.getPrefKey(R.string.password_pref), "");
				AsyncTask<Premise, Void, String> request = new AsyncTask<Premise, Void, String>()
				{

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						busyMessage.setText(R.string.registering_stat);
						busyLayout.setVisibility(View.VISIBLE);
						busyIndicator.startShowingBusyIndicator();

					}

					@Override
					protected String doInBackground(Premise... params)
					{
						if (params == null || params.length == 0 || TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
							return null;

						// Registration authenticates with the fixed "pro1_api" user and the
						// password from URLs, not with the user's own credentials.
						RegistrationPayload pl = API.registerStatWithPremise(params[0], "pro1_api", URLs.getInstance().getPassword());

						// A response code of 300 or more shows the message and returns null, so
						// onPostExecute only hides the busy views. Otherwise a fresh login token
						// is fetched for the web view.
						if (pl.getResponseCode() >= 300)
							showError(pl.getMessage());
						else
							return API.checkLogin(username, password);

						return null;
					}

					@Override
					protected void onPostExecute(String token)
					{
						super.onPostExecute(token);
						busyLayout.setVisibility(View.GONE);
						busyIndicator.stopShowingBusyIndicator();
						// A null or empty token leaves the fragment as it is. Otherwise, for user
						// "u1" with token "t9", "u1/t9" is appended to the auto-login URL.
						if (!TextUtils.isEmpty(token))
						{
							String url = URLs.getInstance().getAutologinUrl();
							url += username + "/" + token;

							final Bundle b = new Bundle();
							b.putString("url", url);
							Fragment frag = new WebFragment();
							frag.setArguments(b);
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right,
									R.animator.slide_out_right);
							transaction.replace(R.id.main_activity, frag, frag.getClass().getName());
							transaction.addToBackStack(frag.getClass().getName());
							transaction.commit();
						}

					}

				};
				request.execute(item);
			}

	}

	/**
	 * Called from the worker thread, so it posts the view changes to the main looper; the reset
	 * button it reveals leads back to LoginFragment.
	 */
	private void showError(final String errorMessage)
	{
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable()
		{

			@Override
			public void run()
			{
				premisesList.setVisibility(View.GONE);
				errorText.setText(errorMessage);
				errorText.setVisibility(View.VISIBLE);
				resetButton.setVisibility(View.VISIBLE);
			}
		};
		h.post(r);
	}

}
