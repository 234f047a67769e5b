/*
 * Defines length and weight units by id: ids 1 to 10 are lengths based on the metre, 11 to 16 are
 * weights based on the kilogram, and 0 is reserved. Conversion is allowed only within one group,
 * and the factor is the ratio of the two base coefficients. Callers check isValidId, then use
 * getCoef, then format the product with formatDoubleString.
 */
package export;

public class unitConvertDefinitions {
	
	private static String[] units = {
		"","m","mk","mm","cm","dm","km","in","ft","yd","mi",		
		"kg","mg","g","t","oz","lb"};
								
	private static  double[] unitsCoef = { 0.0,
		1.0,0.000001,0.001,0.01,0.1,1000.0,0.0254,0.3048,0.9144,1609.0,
		1.0,0.000001,0.001,1000.0,0.02835,0.4536};

	private static String[] unitTypeName = {"none","metric","weight"};	

	/**
	 * The highest unit id in each group, indexed like unitTypeName.
	 */
	private static  int[] unitIndex = {0,10,16};
	
	
	
	public static int getUnitTypeId(int index) {
		int  rc = 0;
		if ( index < 0 || index > units.length) {
		    System.out.println("### unitConvertDefinitions:1: Wrong data type:: '"+ index+"'") ;	
		    return 0;
		}
		// First group whose last unit id is not below index
		for (rc=0; index > unitIndex[rc]; rc++)
			;
		return (rc);		
	}	
	
	public static  int getUnitLength() { return units.length; }
	
	/**
	 * True only when both ids lie in 1 to units.length-1 and map to the same group.
	 */
	protected static boolean isValidId (int fromTypeId, int toTypeId) {
		boolean  rc = true;
		if ( fromTypeId>0 && toTypeId>0 && 
			 fromTypeId < units.length && toTypeId < units.length ) { 
			 if (getUnitTypeId(fromTypeId) != getUnitTypeId(toTypeId) ) 
				 rc = false;
		} 
		else {
			rc = false;
			if ( (fromTypeId>0 || fromTypeId <= units.length) && toTypeId <= 0) 
				toTypeId=units.length;		
		}					
		
		return (rc);		
	}
	
	protected static String getValidIdMessage (int fromTypeId, int toTypeId) {
		
		// Reports a group mismatch first, then an out-of-range from id, then an out-of-range to
		// id; other cases get the unknown-error text.
		if (  fromTypeId > 0 && toTypeId > 0 && 
			  fromTypeId < units.length && toTypeId < units.length ) { 
			  if (getUnitTypeId(fromTypeId) != getUnitTypeId(toTypeId) ) 
			      return ("### unitConvertDefinitions:2: Can not convert:: '"+
			    		   unitTypeName[getUnitTypeId(fromTypeId)]+
			    		   "' to '"+ 
			    		   unitTypeName[getUnitTypeId(toTypeId)]+"'");		  			 
	    } 			
		else {
 			if ( (fromTypeId<=0 || fromTypeId > units.length) ) 
 				return ("### unitConvertDefinitions:3: Wrong range of fromTypeId:: '"+ fromTypeId+"'");	
   		    if (toTypeId<=0 || toTypeId > units.length) 
   		    	return ("### unitConvertDefinitions:4: Wrong range of toTypeId:: '"+ toTypeId+"'");													
		}
				
		return ("### unitConvertDefinitions:5 Unknown error '"+ toTypeId+"'") ;	
	}	
	
	protected static  double getCoef (int fromTypeId, int toTypeId) {
 		double rc = 1;   
		if ( isValidId( fromTypeId, toTypeId) ) {
			// Example: t (14) to kg (11) gives 1000/1 = 1000; invalid pairs give 1, leaving the
			// value unscaled.
			rc = unitsCoef[fromTypeId]/unitsCoef[toTypeId];				  
		}		
		return (rc);		
	}
	
	/**
	 * A positive digits value truncates without rounding: "3.14159" with 2 gives "3.14". Zero
	 * drops the fraction. A negative value only strips a trailing ".0". An exponent is kept.
	 */
	protected static String formatDoubleString (String d, int digits) {	
		
		// Only a ".0" that ends the string is stripped, so "2000.0" becomes "2000" while "1.05"
		// goes on to the digit rules.
		int k = d.indexOf(".0");
		if ( k>=0 && d.length()==k+2 )
			d = d.substring(0, k);
		else {	
			k = d.indexOf(".");
			// an exponent ("1.2345E10") is kept after the cut fraction digits
			int e = d.indexOf("E") >= 0 ? d.indexOf("E") : d.length();
			if (digits>0) {
				if ( k>=0 && k+digits+1 < e )
					d = d.substring(0, k+digits+1) + d.substring(e);
			} else if ( digits==0 ) {
				if ( k>0 )
					d = d.substring(0, k) + d.substring(e);					
			}
		}
		return (d);	
	}
	
}
