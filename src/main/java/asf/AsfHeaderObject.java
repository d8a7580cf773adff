/*
 * Base type for every header object, exposing its size, serialized bytes and text dump.
 */
package asf;

public abstract class AsfHeaderObject implements AsfConstants{
	
	abstract int getObjectSize();
	abstract byte[] getByteArray();
	
	abstract String dumpText();
}
