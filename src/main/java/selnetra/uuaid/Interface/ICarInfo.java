/*
 * Callback interface that hands a listener an object and an integer code.
 */
package selnetra.uuaid.Interface;

public interface ICarInfo {
	public void onRefresh(Object object, int code);
}
