/*
 * Holds one name and value string pair, set by the package-private constructor.
 */
package export;

public class Params {
	public String name;
	public String value;
	Params(String n, String v){
		name=n;
		value=v;
	}

}
