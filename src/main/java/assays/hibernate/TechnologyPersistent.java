/*
 * Adds a Technology link to AssayPersistent; TechnologyData reads the transfer type from it to
 * show export status.
 */
package assays.hibernate;

public abstract class TechnologyPersistent extends AssayPersistent {
  private Technology technology;

  public Technology getTechnology() {
    return technology;
  }

  public void setTechnology(Technology tech) {
    this.technology = tech;
  }

}
