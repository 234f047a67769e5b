package assays.export;

public class NumberArrayTypeDefinitions {

	private static String typeName = "numberarray";
  	private static String delimiter = ",";

	public static String getName(){
 	 return typeName;
	}

	/**
	 * toTypeId is the zero-based element index and fromTypeId is not used. Both "" and "0" are
	 * reported as errors, so an empty element is flagged too.
	 */
	protected static String[] convert(String value, int fromTypeId,int toTypeId,String outputMessage){
 	 String[] result = new String[2];
 	 result[0]=value;
	 result[1]="";
 	 result[0]=getElement(value, toTypeId);
 	 if(result[0].equals("") || result[0].equals("0")){
 	   result[1]="NumberArray Conversion Problem-1: Wrong element index: '"+ 
 	        value + "'; Element ='"+ toTypeId+"'; outputMessage = '"+outputMessage+"';";
 	 }
 	 return result;
	}

	/**
	 * An element is found only when a delimiter follows it. For index 1, "5,7," gives "7",
	 * "5,,"gives "0" and "5,7" gives "". An index past the last delimiter gives "".
	 */
	public static String getElement(String value, int index){
		int beginIndex=0;
		int endIndex=-1;
		for(int i=0; i<=index && (i==0 || endIndex>=0); i++){
 	 	  beginIndex=endIndex+1;
 	 	  endIndex=value.indexOf(delimiter,beginIndex);
		}
		if(beginIndex<endIndex){
 	 	  return value.substring(beginIndex,endIndex);
		}else if (beginIndex==endIndex){ // empty element
 	 	  return "0";
		}else{
 	 	  return "";
		}
	}
 
} /* end class NumberArrayTypeDefinitions */
