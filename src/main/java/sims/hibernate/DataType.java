/*
 * Adds nothing to Identificy; a final subtype with only inherited fields and methods.
 */
package sims.hibernate;

public final class DataType extends Identificy {

}
