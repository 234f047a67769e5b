package export;

/**
  Objects of class Level represents a named level with its number
*/
public class Level
{
  /**
    name of the level
  */
  public String name;
  /**
    level number
  */
  public int level;
/**
  Creates new Level object with parametres
  @param nameVal - name of the level
  @param levelVal - level number
*/
Level (String nameVal, int levelVal)
{
 // Both fields are public and can be changed after construction.
 this.name = nameVal;
 this.level = levelVal;
}
}
