package sims.hibernate;

/**
 * A list of named values that sims objects point at (see VocabulName.getFieldNameIVT).
 */
public abstract class Identificy extends Persistent {

}
