/*
 * Declares a single callback that receives an int data rate.
 */
package asf;

/**
 * コールバックインターフェース
 * 
 * 
 */
public interface AsfCallback {

	public void setDataRate(int l);

}
