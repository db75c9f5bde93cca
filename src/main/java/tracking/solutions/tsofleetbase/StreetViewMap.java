/*
 * Shows a Street View panorama at the position of a unit or a work order passed in the intent
 * extras, under a toolbar whose home button closes the screen. onCreate reads both optional extras
 * and asks the panorama fragment for its panorama. onStreetViewPanoramaReady then sets the
 * position from whichever extras arrived.
 */
package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import general.ActivityBase;

import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

public class StreetViewMap extends ActivityBase implements OnStreetViewPanoramaReadyCallback
{
    /**
     * Set only when the unitInfo extra is present; otherwise it stays null and is skipped when the
     * panorama is ready.
     */
    Units unitInfo;  
    WorkOrders workOrder;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_street_view_map);         	     
        Bundle extras = getIntent().getExtras();
    	if(extras != null && extras.containsKey("unitInfo"))
    	{    		
    		unitInfo = (Units) extras.get("unitInfo");
    	}
    	
    	if(extras != null && extras.containsKey("workOrder"))
    	{    		
    		workOrder = (WorkOrders) extras.get("workOrder");
    	}
       
		ToolbarColor(R.color.blue_tso);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SetTitle(getString(R.string.street_view),R.drawable.icon_cancel_48_white,false,true);
       
        StreetViewPanoramaFragment streetViewPanoramaFragment =
        		(StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.streetviewpanorama);
        // Both fields are set before this call, so the callback sees whichever extras arrived.
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) 
	{
		if(unitInfo!=null)
		{
			streetViewPanorama.setPosition(new LatLng(unitInfo.Latitude, unitInfo.Longitude));
		}
	
		// When both extras are present this second setPosition runs last, so the work order's
		// position is the one shown; with neither, no position is set.
		if(workOrder !=null)
		{
			streetViewPanorama.setPosition(new LatLng(workOrder.Latitude, workOrder.Longitude));
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{		
		// Cleared before the superclass runs, so items from any earlier build of the menu are
		// dropped.
		menu.clear();
        return super.onCreateOptionsMenu(menu);            
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();		  
        if(id ==  android.R.id.home)
        {
        	// The caller sees this close as a cancel.
        	setResult(RESULT_CANCELED, new Intent());
        	finish();
        }                  
        super.onOptionsItemSelected(item);
        // Returns true for every item, handled or not.
        return true;            
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{    	
    	menu.clear();
    	super.onCreateContextMenu(menu, v, menuInfo);       
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{    	    	
		return super.onContextItemSelected(item);
    }
}
