/*
 * Pairs an int value with display text so that Android spinners, one of car makes and one of fuel
 * types, can show text while the code keeps the value. initSpinner fills a spinner from a static
 * table in table order, and mapIndex turns a stored value back into a position in that same order.
 * The two stay in step only while both read the same table.
 */
package selnetra.uuaid.component;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import selnetra.uuaid.R;

import java.io.Serializable;
import java.util.Arrays;

public class KeyValue implements Serializable {
    private int value;
    private String text;

    /**
     * Holds string resource ids: each id is both the stored value and, through getString, the
     * shown text. The last entry, 0, is no resource and stands for any other make. Spinner order
     * follows this order.
     */
    private static final int[] CAR_MAP_INDEX = {
        R.string.ford_xml,
        R.string.gm_xml,
        R.string.chrysler_xml,
        R.string.benz_xml,
        R.string.bmw_xml,
        R.string.vw_xml,
        R.string.porsche_xml,
        R.string.jaguar_xml,
        R.string.volvo_xml,
        R.string.opel_xml,
        R.string.saab_xml,
        R.string.toyota_xml,
        R.string.honda_xml,
        R.string.nissan_xml,
        R.string.nitsubishi_xml,
        R.string.mazda_xml,
        R.string.subaru_xml,
        R.string.suzuki_xml,
        R.string.isuzu_xml,
        R.string.hyundai_xml,
        R.string.kia_xml,
        0};
    /**
     * Fuel values equal their positions, so mapIndex returns the value itself for 0 to 3.
     */
    private static final int[] FUEL_MAP_INDEX = {0, 1, 2, 3};

    public KeyValue() {}

    public KeyValue(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows each item through toString, so this is the text a spinner row shows.
        return text;
    }
    
    /**
     * Does a linear search of the target's table and returns the value's position. A value found
     * nowhere gives 0, the same as the first entry. Example: car value 0 is the last of 22 entries
     * and gives 21, while fuel value 7 gives 0.
     */
    public static int mapIndex(int value, InitTarget target) {
        int result = 0;
        switch (target) {
            case CAR_TYPE:
                for (int i = 0; i < CAR_MAP_INDEX.length; i ++) {
                    if (CAR_MAP_INDEX[i] == value) {
                        result = i;
                        break;
                    }
                }
                break;
            case FUEL_TYPE:
                for (int i = 0; i < FUEL_MAP_INDEX.length; i ++) {
                    if (FUEL_MAP_INDEX[i] == value) {
                        result = i;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    public static void initSpinner(Context context,
            Spinner spinner, InitTarget target) {
        ArrayAdapter<KeyValue> adapter = null;
        switch (target) {
            case CAR_TYPE:
                // Item values come from CAR_MAP_INDEX; the trailing 0 entry is any other car.
                KeyValue[] cars = new KeyValue[CAR_MAP_INDEX.length];
                for (int i = 0; i < cars.length; i ++) {
                    // Entry 0 has no string resource of its own, so R.string.other supplies its
                    // text.
                    cars[i] = new KeyValue(CAR_MAP_INDEX[i], context.getString(
                            CAR_MAP_INDEX[i] == 0 ? R.string.other : CAR_MAP_INDEX[i]));
                }
                // Both spinners use the platform's stock item and drop-down layouts.
                adapter = new ArrayAdapter<KeyValue>(
                        context, android.R.layout.simple_spinner_item, Arrays.asList(cars));
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                break;
            case FUEL_TYPE:
                adapter = new ArrayAdapter<KeyValue>(
                        context, android.R.layout.simple_spinner_item, Arrays.asList(new KeyValue[]{
                        new KeyValue(FUEL_MAP_INDEX[0], context.getString(R.string.gasoline)),
                        new KeyValue(FUEL_MAP_INDEX[1], context.getString(R.string.dieseloil)),
                        new KeyValue(FUEL_MAP_INDEX[2], context.getString(R.string.hybrid)),
                        new KeyValue(FUEL_MAP_INDEX[3], context.getString(R.string.LPG))}));
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                break;
            default:
                break;
        }
    }
    
    public static enum InitTarget {
        CAR_TYPE,
        FUEL_TYPE
    }
}
