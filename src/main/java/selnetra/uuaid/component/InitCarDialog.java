/*
 * A dialog that shows the saved engine capacity, car type and fuel type from the default shared
 * preferences and writes the edited values back when it stops. Car types come from XmlParser and
 * fuel types from KeyValue. On save, the inited flag is set only when the capacity is positive and
 * a fuel type is chosen; otherwise it is cleared.
 */
package selnetra.uuaid.component;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import selnetra.uuaid.Constant;
import selnetra.uuaid.R;
import selnetra.uuaid.ui.CustomSpinner;
import selnetra.uuaid.xml.XmlParser;

import java.util.Arrays;

public class InitCarDialog extends Dialog{
	
	private static final boolean Debug = true;

	public InitCarDialog(Context context){
		this(context,android.R.style.Theme_Panel);
	}
	
	public InitCarDialog(Context context,int theme){
		super(context,theme);
		setContentView(R.layout.init_car_dialog);
		ImageView _close = (ImageView)findViewById(R.id.init_dialog_closebutton);
		_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InitCarDialog.this.dismiss();				
			}});
		SharedPreferences _pref = PreferenceManager.getDefaultSharedPreferences(context);		
		EditText _capacity = (EditText)findViewById(R.id.init_engine_capacity_edit);
		_capacity.setText(String.valueOf(_pref.getFloat(Constant.engine_capacity, 1.5f)));
		
		CustomSpinner _carType = (CustomSpinner)findViewById(R.id.init_dialog_car_type_spinner);
		String [] _cars = XmlParser.getCarTypeList(getContext());
		if(_cars != null && _cars.length > 0){
			ArrayAdapter<String> _adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Arrays.asList(_cars));
			_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_carType.setAdapter(_adapter);
		}
		// The stored car type is used directly as the spinner position, defaulting to 0 here.
		_carType.setSelection(_pref.getInt(Constant.car_type, 0));
		CustomSpinner _fuelType = (CustomSpinner)findViewById(R.id.init_dialog_fuel_type_spinner);
		KeyValue.initSpinner(getContext(), _fuelType, KeyValue.InitTarget.FUEL_TYPE);
		// mapIndex converts the stored fuel type value into its spinner position.
		_fuelType.setSelection(KeyValue.mapIndex(_pref.getInt(Constant.fuel_type, 0), KeyValue.InitTarget.FUEL_TYPE));
	}

	@Override
	protected void onStop() {
		SharedPreferences.Editor _editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		EditText _capacity = (EditText)findViewById(R.id.init_engine_capacity_edit);
		float _capacityValue;
		try{
			_capacityValue = Float.valueOf(_capacity.getEditableText().toString());
		}catch(NumberFormatException ex){
			// empty or malformed input counts as not set
			_capacityValue = 0;
		}
		CustomSpinner _carType = (CustomSpinner)findViewById(R.id.init_dialog_car_type_spinner);
		// For an ArrayAdapter the item id equals the position, so the saved car type is the list
		// index.
		int _carTypeValue = (int)_carType.getSelectedItemId();
		CustomSpinner _fuelType = (CustomSpinner)findViewById(R.id.init_dialog_fuel_type_spinner);
		KeyValue _spinnerValue = (KeyValue) _fuelType.getSelectedItem();
		// The fuel spinner must hold KeyValue items, as set up by initSpinner; the saved value is
		// the item's value, not its position.
		int _fuelTypeValue = _spinnerValue.getValue();
		
		_editor.putInt(Constant.car_type, _carTypeValue);
		_editor.putFloat(Constant.engine_capacity, _capacityValue);
		_editor.putInt(Constant.fuel_type, _fuelTypeValue);
		
		if(Debug)
			Log.e(getClass().getName()," capacity:"+String.valueOf(_capacityValue) +" fuel type:"+String.valueOf(_fuelTypeValue));
		
		// Example: "1.5" with fuel value 0 marks setup done, while a blank field saves 0 and
		// clears the flag.
		if(_capacityValue > 0 && _fuelTypeValue > -1)
			_editor.putBoolean(Constant.inited, true);
		else
			_editor.putBoolean(Constant.inited, false);
		_editor.commit();
	}

	
	
	
}
