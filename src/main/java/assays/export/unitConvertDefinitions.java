/*
 * Supplies factors for converting values between units known by integer id, and trims decimal text
 * for export. An id indexes the symbol table and the factor table, and getUnitTypeId maps it to a
 * group whose name is in unitTypeName. isValidId and getValidIdMessage accept a pair only when
 * both ids are positive, in range and in one group. getCoef then divides the two factors. Id 0 is
 * a placeholder with factor 0.0 and never passes the checks.
 */
package assays.export;

public class unitConvertDefinitions {
  /**
   * Ids 1 to 10 (metric and imperial lengths) form group 1 and ids 11 to 16 (masses) form group 2.
   */
  private static String units[] = {"", "m", "mk", "mm", "cm", "dm", "km",  // metric
                                        "in", "ft", "yd", "mi",            // length
                                        "kg", "mg", "g", "t",              // weight
                                        "oz", "lb"};                       // weight
  /**
   * Each entry is one unit of the same-index id in metres or kilograms, e.g. ft is 0.3048 and lb
   * is 0.4536, so this array must keep the order and length of units.
   */
  private static double unitsCoef[] = {        0.0,
                                        1.0,         0.000001,      0.001, 0.01, 0.1, 1000.0, // m
                                        0.0254,      0.3048,        0.9144, 1609.0, // lengh
                                        1.0,         0.000001, 0.001, 1000,  // kg
                                        0.02835,     0.4536};    // weight
  private static String unitTypeName[] = {"none", "metric", "weight"};

  // надо пересмотреть записи меньше - правая граница id в этой группе единиц
  private static int unitIndex[] = {0, 10, 16};

  /**
   * unitIndex holds the last id of each group, and the loop counts bounds until the id no longer
   * exceeds one. For example, 8 passes 0, stops at 10 and gives 1; 13 gives 2; 0 gives 0.
   */
  public static int getUnitTypeId(int typeId)
  {
    if( typeId<0 || typeId>units.length )
    {
      System.out.println("### unitConvertDefinitions:1: Wrong data type:: '"+typeId+"'");
      return 0;
    }

    int rc=0;
    while( typeId>unitIndex[rc] )
      rc++;
    return rc;
  }

  public static int getUnitLength()
  {
    return( units.length );
  }

  protected static boolean isValidId(int fromTypeId, int toTypeId)
  {
    boolean rc=true;

    // Rejecting id 0 here keeps getCoef from dividing by its 0.0 factor.
    if( fromTypeId>0 && toTypeId>0 && fromTypeId<units.length && toTypeId<units.length)
    {
      if( getUnitTypeId(fromTypeId)!=getUnitTypeId(toTypeId) )
      {
        rc=false;
      }
    }
    else
    {
      rc=false;
    }

    return rc;
  }

  /**
   * Repeats the checks of isValidId to word the failure. For a pair isValidId accepts, it falls
   * through to the unknown-error text.
   */
  protected static String getValidIdMessage(int fromTypeId, int toTypeId)
  {
    if( fromTypeId>0 && toTypeId>0 && fromTypeId<units.length && toTypeId<units.length)
    {
      if( getUnitTypeId(fromTypeId)!=getUnitTypeId(toTypeId) )
      {
        return( "### unitConvertDefinitions:2: Can not convert:: '"+unitTypeName[getUnitTypeId(fromTypeId)]+"' to '"+unitTypeName[getUnitTypeId(toTypeId)]+"'" );
      }
    }
    else
    {
      if( fromTypeId<=0 || fromTypeId>units.length )
      {
        return("### unitConvertDefinitions:3: Wrong range of fromTypeId:: '"+fromTypeId+"'");
      }
      else
      if( toTypeId<=0 || toTypeId>units.length )
      {
        return("### unitConvertDefinitions:4: Wrong range of toTypeId:: '"+toTypeId+"'");
      }
    }
    return( "### unitConvertDefinitions:5 Unknown error '"+toTypeId+"'" );
  }

  protected static double getCoef(int fromTypeId, int toTypeId)
  {
    double rc=1.0;
    if( isValidId(fromTypeId, toTypeId) )
    {
      // A value in the from unit times this ratio gives it in the to unit, e.g. cm to mm is
      // 0.01/0.001 = 10. An invalid pair keeps 1.0 and so leaves values unchanged.
      rc=unitsCoef[fromTypeId]/unitsCoef[toTypeId];
    }

    return rc;
  }

  // обрезка хвостиков
  protected static String formatDoubleString(String doubleString, int k)
  {
    // "5.0" becomes "5"; the length test stops "1.05" from matching at its first ".0".
    int index = doubleString.indexOf(".0");

    if( index>=0 && doubleString.length()==index+2 )
    {
      return (doubleString.substring(0, index));
    }

    index = doubleString.indexOf(".");
    // an exponent ("1.2345E10") is kept after the cut fraction digits
    int exponent = doubleString.indexOf("E")>=0 ? doubleString.indexOf("E") : doubleString.length();

    // The fraction is cut, not rounded: "3.14159" with k = 2 gives "3.14", and k = 0 turns "3.99"
    // into "3". Shorter fractions and negative k return the text unchanged.
    if( k>0 )
    {
      if( index>=0 && (index+k+1)<exponent )
      {
        return (doubleString.substring(0, index+k+1)+doubleString.substring(exponent));
      }
    }
    else
    if( k==0 && index>0 )
    {
      return (doubleString.substring(0, index)+doubleString.substring(exponent));
    }
    return doubleString;
  }
}
