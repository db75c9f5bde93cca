/*
 * Shows the fields of one work order passed in the "data" extra and offers three ways to view it:
 * a map, a map that requests directions at once, and Street View. The map buttons pass the order
 * on under "data", adding the "ShowDirections" flag for directions, while Street View receives it
 * under "workOrder".
 */
package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import general.ActivityBase;

import tracking.solutions.tsofleetbase.entities.WorkOrders;

public class WorkorderDetail extends ActivityBase {
 
    /**
     * Request code used for every screen opened from here.
     */
    int RESULT_STREETVIEW = 1001;
    WorkOrders workOrders;
 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder_detail);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ToolbarColor(R.color.blue_tso);
        SetTitle(getString(R.string.work_orders), R.drawable.icon_back_white, false,true);
        // The order must be set before LoadControls runs, because every text field and button
        // reads it.
        workOrders = (WorkOrders) getIntent().getExtras().get("data");
        LoadControls();
    }

    public void LoadControls() {
        TextView txtActiveDate, txtAssignedUnit, txtCustomerName, txtJobNumber,txtPhone,txtDescription,btnViewMap,btnGetDirection,btnStreetView;

        txtActiveDate = (TextView) findViewById(R.id.txtActiveDate);
        txtAssignedUnit = (TextView) findViewById(R.id.txtAssignedUnit);
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtJobNumber = (TextView) findViewById(R.id.txtJobNumber);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        txtDescription = (TextView) findViewById(R.id.txtDescription);

        btnViewMap = (TextView) findViewById(R.id.btnViewMap);
        btnGetDirection = (TextView) findViewById(R.id.btnGetDirection);
        btnStreetView = (TextView) findViewById(R.id.btnStreetView);

        // Each text view shows one order field as given, with no formatting.
        txtJobNumber.setText(workOrders.JobNumber);
        txtCustomerName.setText(workOrders.CustumerName);
        txtAssignedUnit.setText(workOrders.UnitName);
        txtActiveDate.setText(workOrders.ActiveDate);
        txtPhone.setText(workOrders.Phone);
        txtDescription.setText(workOrders.Description);

        btnViewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WorkorderDetail.this,WorkOrdersMap.class);
                intent.putExtra("data",workOrders);
                startActivityForResult(intent, RESULT_STREETVIEW);
            }
        });

        btnGetDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WorkorderDetail.this,WorkOrdersMap.class);
                intent.putExtra("data",workOrders);
                // WorkOrdersMap checks only that this key exists, so the true value itself is not
                // read.
                intent.putExtra("ShowDirections",true);
                startActivityForResult(intent, RESULT_STREETVIEW);
            }
        });


        btnStreetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WorkorderDetail.this,StreetViewMap.class);
                // StreetViewMap reads the order under "workOrder", not "data".
                intent.putExtra("workOrder",workOrders);
                startActivityForResult(intent, RESULT_STREETVIEW);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The back arrow closes the screen with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {

            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        super.onOptionsItemSelected(item);
        // Every item is reported as handled, whatever the superclass returned.
        return true;
    }


}
