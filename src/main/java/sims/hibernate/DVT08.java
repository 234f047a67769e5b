/*
 * Adds nothing to Dependency; its own final type carrying the inherited server and client links.
 */
package sims.hibernate;

public final class DVT08 extends Dependency {

}
