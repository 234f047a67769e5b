package sims.hibernate;

/**
 * A sample collection; every Top, Middle and Bottom belongs to one.
 */
public final class STechnology extends Persistent {

}
