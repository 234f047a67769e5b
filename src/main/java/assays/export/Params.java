package assays.export;

/**
 * Public fields; getSession matches name against the web.xml keys exactly.
 */
public class Params {
	//holder for parameters in WEB.XML file
	public String name;
	public String value;

	Params(String nameVal, String valueVal) {
		name = nameVal;
		value = valueVal;
	}

}
