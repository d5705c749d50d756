/*
 * Always returns an empty string array, whatever the type ID, data or soft value passed in.
 */
package selnetra.uuaid.component;

public class FreezeValue {

	public static String [] getValue(byte typeID,byte[] data,int soft){
		String [] result;
		if(data == null ||data.length < soft){
			result = new String [0];
		}else{
			result = new String [0];
			switch(typeID){
			case 0x03:
				int _value = data.length;
				break;
			}
		}
		return result;		
	}
	
	
}
