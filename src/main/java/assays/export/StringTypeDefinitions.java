/*
 * Converts string values by input format id and returns a pair: the converted or original value,
 * then an error message or "". Id 1 keeps the text after the first double space, id 2 joins
 * selected fields of a '\r'-separated record with ", ", and id 0 returns the value unchanged. Ids
 * out of range or a null value leave the input as is.
 */
package assays.export;

public class StringTypeDefinitions {

	private static String typeName = "string";
 	/**
 	 * The array lengths set the valid ranges, fromTypeId 0 to 2 and toTypeId only 0; the strings
 	 * themselves appear only in error messages.
 	 */
 	private static String[] stringInputFormat  = { // inputTypeId
   	   "", // 0
   	   "tableIndex tableValue", // 1
   	   " \rsuffix\rfilename\rtypid\r... "
 	};

 	private static String[] stringOutputFormat  = { // outTypeId
   	  ""
 	};

	public static String getName(){
  	  return typeName;
	}

	protected static String[] convert(String value, int fromTypeId,
			int toTypeId,String outputMessage){

  	  String[] result = new String[2];
  	  result[0]=value;
 	  result[1]="";

 	  // Check input
 	  if(fromTypeId>=0 && toTypeId>=0 && fromTypeId<stringInputFormat.length
 	        && toTypeId<stringOutputFormat.length
 	        && value != null){
   	    // No change for string to string
   	    if(fromTypeId == 2) { // suffix!
                 try {
                    // File name processing
                    int pos=1;
                    int found;
                    int nameCount=0;
                    String[] names;
                    String fileName;
                    if(value==null || value.length()<5 
                                              || value.charAt(0)!='\r'){
                      result[0]="";
                    }
                    // First pass counts complete groups of three '\r'-ended fields after the first
                    // character, to size the array; a group missing its third '\r' is not counted.
                    while(pos<value.length()){
                      found = value.indexOf('\r',pos);
                      if(found<0){
                        break;
                      }else{
                        pos=found+1;
                      }
                      found = value.indexOf('\r',pos);
                      if(found<0){
                        break;
                      }else{
                        pos=found+1;
                      }
                      found = value.indexOf('\r',pos);
                      if(found<0){
                        break;
                      }else{
                        pos=found+1;
                      }
                      nameCount++; // number of table suffixes
                    }
                    names = new String[nameCount];
                    nameCount=0;
                    // Second pass walks the same groups from the start and keeps the second field
                    // of each. Example: "\ra\rb\rc\rd\re\rf\r" gives the groups a,b,c and d,e,f
                    // and the result "b, e".
                    pos=1;

                    // get names
                    while(pos<value.length()){
                      found = value.indexOf('\r',pos);
                      if(found<0){
                        break;
                      }else{
                        pos=found+1;
                      }
                      found = value.indexOf('\r',pos);
                      if(found<0){
                        break;
                      }else{
                        fileName = value.substring(pos,found);
                        names[nameCount]=fileName; // table suffix
                        pos=found+1;
                      }
                      found = value.indexOf('\r',pos);
                      if(found<0){
                        break;
                      }else{
                        pos=found+1;
                      }
                      nameCount++; // number of table suffixes
                    }
                    result[0]="";
                    for(int i=0; i<names.length; i++){
                        result[0]+=names[i]+", ";
                     }
                     // Cuts the trailing ", ". With no complete group result[0] is "" here,
                     // substring throws, and the catch returns "" with the Problem-1 message.
                     result[0]=result[0].substring(0,result[0].length()-2);
                  } catch (Exception e) {
                    result[1]="String Conversion Problem-1: Wrong input data value:: '"+
                     value+"';  fromType ='"+stringInputFormat[fromTypeId]+
                     "'; toType = '"+stringOutputFormat[toTypeId]+"'; outputMessage = '"+
                     outputMessage+"';";
                 }
               } 
               
               if(fromTypeId == 1) { // value after the double space
                 try{
                   // Example: "7  Liver" gives "Liver". With no double space indexOf gives -1 and
                   // only the first character is dropped, "abc" giving "bc"; an empty value makes
                   // substring throw, which sets the Problem-2 message.
                   int pos = value.indexOf("  ");
                   result[0]=result[0].substring(pos+2);
                 }catch (Exception e) {
                    result[1]="String Conversion Problem-2: Wrong input data value:: '"+
                     value+"';  fromType ='"+stringInputFormat[fromTypeId]+
                     "'; toType = '"+stringOutputFormat[toTypeId]+"'; outputMessage = '"+
                     outputMessage+"';";
                 }
               } 
         } // close if
  	 return result;
	} 
} /* end public class StringTypeDefinitions */
