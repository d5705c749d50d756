/*
 * Plain data holders for diagnosis: a system state with sub-item count, and item strings with
 * normal values.
 */
package selnetra.uuaid.component;

public class OBDDiagnosis {
	public static class SystemData {
		public int state;
		public int SubCount;
	}
	public static class ItemData {
		public String ItemValue;
		public String ItemTitle;
		public String ItemNormal;	//正常值
		public String ItemNormal_value1;	//正常值
		public String ItemNormal_value2;	//正常值
		
	}
}
