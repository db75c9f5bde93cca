package tracking.solutions.tsofleetbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.FragmentBase;
import general.Registry;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class About extends FragmentBase 
{	
	public static final String TAG = "About";
	 
	/**************************************************************************************************
	/* 																									
	/* 	LIFE CYCLE																						
	/* 																									
	/**************************************************************************************************/		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
	    // Opts this fragment into the host activity's options-menu callbacks.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{		
		// Keeps the soft keyboard hidden while this screen is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		
		Registry.GetInstance();
		try
		{
			TextView txtVersion = (TextView) view.findViewById(R.id.tvVersionCodeAbout);			
			TextView textView4 = (TextView) view.findViewById(R.id.textView4);
			
			/*****************************************************************************************************/
			/* AppInfo																							 */
			/*****************************************************************************************************/
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			// The version name comes from the installed package, so a versionName of "2.1" is
			// shown as "Version 2.1".
			txtVersion.setText("Version "+versionName);
			
			/*****************************************************************************************************/
			/* Copyright																						 */
			/*****************************************************************************************************/
		    Calendar rightNow = GregorianCalendar.getInstance();
		    // The year is read from the device calendar each time the view is inflated, so it
		    // follows the device clock.
		    String year = String.valueOf(rightNow.get(Calendar.YEAR));
		    textView4.setText(getString(R.string.Copyright_label)+" "+year+" "+ getString(R.string.Copyright_tsomobile));		    
		}
		catch(Exception ex)
		{
			// getPackageInfo can throw NameNotFoundException. The error is published here and the
			// view is returned with whatever text was already set.
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}	
		return view;
	}
}
