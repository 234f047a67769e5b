/*
 * Adds no members; a final MetaData subtype with only inherited fields and methods.
 */
package sims.hibernate;

public final class BottomMetaData extends MetaData {

}
