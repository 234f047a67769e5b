/*
 * Records one access grant from one user to another: a table-view access level and a flag for
 * defining field views. Levels map to four labels by the same highest-threshold-not-above lookup
 * used in AssayUser. The lookup applies to the stored value or, in the static variant, to a passed
 * value, and it also builds HTML option lists.
 */
package assays.hibernate;

public final class AssayUserRights extends AssayPersistent
{private AssayUser grantedBy;
private AssayUser grantedTo;
private Integer accessRights;             // table view
private Integer defineViewRights;	      // define field views

public AssayUser getGrantedBy(){return grantedBy;}
public AssayUser getGrantedTo(){return grantedTo;}
public Integer getAccessRights(){return accessRights;}
public Integer getDefineViewRights(){return defineViewRights;}
/**
 * Null reads as 0, the same as no right.
 */
public int getDefineViewRightsValue(){return defineViewRights==null ? 0 : defineViewRights.intValue();}

public void setGrantedBy(AssayUser val){grantedBy = val;}
public void setGrantedTo(AssayUser val){grantedTo = val;}
public void setAccessRights(Integer val){accessRights = val;}
public void setDefineViewRights(Integer val){defineViewRights = val;}


/**
 * Paired with accessValues by index; both must stay the same length, with accessValues ascending.
 */
private static final String[] accessVariants = 
   { "non-accessible", "view only, data files non-accessible",
     "view only, data files accessible", "full access"};
private static final int [] accessValues =  {0, 1000, 2000, 3000}; 
        
/**
 * returns the option list with nothing selected
 */

public static String getAccessRightSelectionNew()
{StringBuffer html=new StringBuffer();
 for(int i=0; i<accessVariants.length; i++)
	{html.append("<option ");
  	 html.append("value=\"").append(accessValues[i]).append("\">").append(accessVariants[i]);
	}
 return html.toString();
}

public String getAccessRightSelection()
	{StringBuffer html=new StringBuffer();
 	 // For accessRights=1500 the loop breaks at 2000 with j=2, steps back to 1 and marks "view
 	 // only, data files non-accessible" as selected; null counts as 0.
 	 int j=1; //find selected
	 int v = accessRights!=null ? accessRights.intValue() : 0;
 	 while(j<accessValues.length)
	   	 if(v<accessValues[j])
	   		break;
	   	  else j++;
	 j--; 
	 for(int i=0; i<accessVariants.length; i++)
		{html.append("<option ");
		 if(i==j) html.append("selected ");
		 html.append("value=\"").append(accessValues[i]).append("\">").append(accessVariants[i]);
		}
	 return html.toString();
	}

public String getAccessRightText()
	{int j=1; //find selected
	 int v = accessRights!=null ? accessRights.intValue() : 0;
     while(j<accessValues.length)
	   	 if(v<accessValues[j])
	   		break;
	   	  else j++;
	 j--;
	return accessVariants[j];
	}

/**
 * Static form for a raw value: 3000 or more gives "full access", and anything below 1000,
 * negatives included, gives "non-accessible".
 */
public static String getAccessRightText(int accessRightsValue)
	{int j=1; //find selected
	 int v = accessRightsValue;
     while(j<accessValues.length)
	   	 if(v<accessValues[j])
	   		break;
	   	  else j++;
	 j--;
	return accessVariants[j];
	}

public String getDefineViewRightText()
	{int v = defineViewRights!=null ? defineViewRights.intValue() : 0;
	// Any non-zero value, negatives included, reads "yes".
	return v==0 ? "no" : "yes";
	}

public static String getDefineViewRightText(int defineViewValue)
	{int v = defineViewValue;
	return v==0 ? "no" : "yes";
	}

/**
 * Only a positive value grants the right; null and zero do not.
 */
public boolean canDefineView ()	{return defineViewRights != null && defineViewRights.intValue() > 0;}      

}
