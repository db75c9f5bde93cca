/*
 * Builds the popup that Google Maps shows for a tapped marker, filled from the marker title split
 * on "=". The type string picks the layout and which split fields are shown: "WorkOrder",
 * "FindClosestMap", or otherwise a general vehicle layout that also serves "isHistorical".
 * getInfoWindow always returns an inflated view, so the map uses it as the whole window and
 * getInfoContents is not used.
 */
package tracking.solutions.tsofleetbase;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import general.Registry;

import tracking.solutions.tsofleetbase.entities.Users;

public class CustomMakerAdapter implements GoogleMap.InfoWindowAdapter {
	LayoutInflater inflater = null;
	
	/**
	 * Any value other than the named ones, including this empty default, gives the general layout.
	 */
	String type = "";
	
	CustomMakerAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	CustomMakerAdapter(LayoutInflater inflater, String type) {
		this.inflater = inflater;
		this.type = type;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		
		return null;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		
		View popup = null;
		
		// Uses fields 1 to 4 and skips field 0, so a title like "a=Title=Customer=Unit=When" fills
		// all four; fewer than five fields throws.
		if(type == "WorkOrder"){
			popup = inflater.inflate(R.layout.custom_marker_work_order, null);
			
			String[] marcadorinfo = marker.getTitle().split("=");

			TextView tv1 = (TextView) popup.findViewById(R.id.txtInfoWindowTitle);
			TextView tv2 = (TextView) popup.findViewById(R.id.txtInfoWindowCustumer);
			TextView tv3 = (TextView) popup.findViewById(R.id.txtInfoWindowUnit);
			TextView tv4 = (TextView) popup.findViewById(R.id.txtInfoWindowDate);
			
			tv1.setText(marcadorinfo[1]);
			tv2.setText(marcadorinfo[2]);
			tv3.setText(marcadorinfo[3]);
			tv4.setText(marcadorinfo[4]);
			
		}else if(type == "FindClosestMap"){
			popup = inflater.inflate(R.layout.custom_marker_find_closest, null);
			
			String[] marcadorinfo = marker.getTitle().split("=");

			Log.i("TSOFleetPro", marker.getTitle());
			
			TextView tv1 = (TextView) popup.findViewById(R.id.txtInfoWindowTitle);
			TextView tv2 = (TextView) popup.findViewById(R.id.txtInfoWindowStreet);
			TextView tv3 = (TextView) popup.findViewById(R.id.txtInfoWindowDistance);
			
			tv1.setText(marcadorinfo[0]);
			tv2.setText(marcadorinfo[1]);
			tv3.setText(marcadorinfo[2]);
		}else{
			// The first six fields are required; fields 7 to 10 are optional, shown or hidden by
			// the checks below.
			popup = inflater.inflate(R.layout.custom_marker, null);

			String[] marcadorinfo = marker.getTitle().split("=");
			
			Log.i("TSOFleetPro", marker.getTitle());			
			
			TextView tv1 = (TextView) popup.findViewById(R.id.txtInfoWindowTitle);
			TextView tv2 = (TextView) popup.findViewById(R.id.txtInfoWindowStreet);
			TextView tv3 = (TextView) popup.findViewById(R.id.txtInfoWindowSpeed);
			TextView tv4 = (TextView) popup.findViewById(R.id.txtInfoWindowDir);
			TextView tv5 = (TextView) popup.findViewById(R.id.txtInfoWindowEvent);
			TextView tv6 = (TextView) popup.findViewById(R.id.txtInfoWindowDate);
			
			TextView tv7 = (TextView) popup.findViewById(R.id.txtNumberEvent);
			TextView tv8 = (TextView) popup.findViewById(R.id.txtDistanceDrivenToday);
			LinearLayout tvLySequence = (LinearLayout) popup.findViewById(R.id.lySequence);
			TextView tv9 = (TextView) popup.findViewById(R.id.txtSequence);
			
			LinearLayout tvLyInfoDate = (LinearLayout) popup.findViewById(R.id.lyInfoWindowDate);
			
			LinearLayout tvLyTemperature = (LinearLayout) popup.findViewById(R.id.lyTemperature);
			TextView tv10 = (TextView) popup.findViewById(R.id.txtInfoWindowTemp);
			
			LinearLayout tvLyTemperature2 = (LinearLayout) popup.findViewById(R.id.lyTemperature2);
			TextView tv11 = (TextView) popup.findViewById(R.id.txtInfoWindowTemp2);
			
			tv1.setText(marcadorinfo[0]);
			tv2.setText(marcadorinfo[1]);
			tv3.setText(marcadorinfo[2]);
			tv4.setText(marcadorinfo[3]);
			tv5.setText(marcadorinfo[4]);
			tv6.setText(marcadorinfo[5]);
			
			// In historical mode index 8 is shown when the title has it; split drops an empty one.
			if(type == "isHistorical" && marcadorinfo.length>=9){
				tv9.setText(marcadorinfo[8]);
			}else{				
				tvLySequence.setVisibility(View.GONE);		
			}
			
			// Field 7, the event count, keeps the layout's text when missing.
			if(marcadorinfo.length>=8){
				tv7.setText(marcadorinfo[7]);
			}
			
			// Field 8 is the distance driven today and needs the registry's "User" set. "-99.0"
			// hides its row; otherwise, outside historical mode, "12.5" reads "12.5 M" for a user
			// with Mileskms "M" and "12.5 Km" for any other. In historical mode field 8 is the
			// sequence instead.
			if(marcadorinfo.length>=9){  
				
				Users _user = (Users)Registry.GetInstance().GetAttribute("User");
				
				if(marcadorinfo[8].equals("-99.0")){
					tvLyInfoDate.setVisibility(View.GONE);				
				}else{
					if(type != "isHistorical"){
						tv8.setText(marcadorinfo[8] +" "+ (_user.Mileskms.equals("M")?_user.Mileskms:"Km"));
					}
				}

			}else{
				tvLyInfoDate.setVisibility(View.GONE);	
			}

			// Field 9, the first temperature, is hidden when it is the text "null"; with ten
			// fields or fewer the row keeps its layout visibility.
			if(marcadorinfo.length>9){				
				if(marcadorinfo[9]==null || marcadorinfo[9].equals("null")){
					tv10.setText("");
					tvLyTemperature.setVisibility(View.GONE);
				}else{
					tv10.setText(marcadorinfo[9]);
					tvLyTemperature.setVisibility(View.VISIBLE);
				}
			}

			// Field 10, the second temperature, is hidden both when missing and when it is "null".
			if(marcadorinfo.length>10){				
				if(marcadorinfo[10]==null || marcadorinfo[10].equals("null")){
					tv11.setText("");
					tvLyTemperature2.setVisibility(View.GONE);
				}else{
					tv11.setText(marcadorinfo[10]);
					tvLyTemperature2.setVisibility(View.VISIBLE);
				}
			}else{
				tv11.setText("");
				tvLyTemperature2.setVisibility(View.GONE);
			}
		}

		return popup;
	}
}
