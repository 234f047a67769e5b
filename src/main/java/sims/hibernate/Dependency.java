/*
 * Links two Persistent objects as server and client through plain properties; the DVT01 to DVT09
 * subclasses shown add nothing to it.
 */
package sims.hibernate;

public abstract class Dependency extends Persistent {

  private Persistent server;
  private Persistent client;

  public Persistent getServer() {
    return server;
  }

  public Persistent getClient() {
    return client;
  }

  public void setServer(Persistent val) {
    server = val;
  }

  public void setClient(Persistent val) {
    client = val;
  }

}
