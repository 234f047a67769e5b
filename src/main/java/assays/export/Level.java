/*
 * Pairs an element name with the depth at which TSV met it.
 */
package assays.export;

public class Level {
	public String name;
	public int level;

	Level(String nameVal, int levelVal) {
		name = nameVal;
		level = levelVal;
	}
}
