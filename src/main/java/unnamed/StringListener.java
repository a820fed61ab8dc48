/*
 * Callback that receives a single string value.
 */
package unnamed;

public interface StringListener {
	void onValue(String value);
}
