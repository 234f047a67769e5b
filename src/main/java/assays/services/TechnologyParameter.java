/*
 * Plain data holder for one technology parameter. Its public fields are read directly by FieldRow
 * and RequestTechnology, and the get_ accessors expose the same values.
 */
package assays.services;

public final class TechnologyParameter
{
  public String param_name_short = null;
  public String param_name_long = null;
  public String param_name_upload = null;
  public Long param_group = null;
  public Long param_type = null;
  /**
   * Both flags default to boxed 0, and FieldRow treats only 1 as checked. They must not be set to
   * null because FieldRow calls intValue on them.
   */
  public Integer is_required = 0;
  public Integer show_in_filter = 0;
  public String note_to_display = null;

  /**
   * Copies each field into a new object. String, Long and Integer are immutable, so assigning new
   * values to the copy's fields never changes the original.
   */
  public TechnologyParameter Copy()
  {
    TechnologyParameter kopija = new TechnologyParameter();
    kopija.param_name_short = param_name_short;
    kopija.param_name_long = param_name_long;
    kopija.param_name_upload = param_name_upload;
    kopija.param_group = param_group;
    kopija.param_type = param_type;
    kopija.is_required = is_required;
    kopija.show_in_filter = show_in_filter;
    kopija.note_to_display = note_to_display;
    return kopija;
  }

  public String get_param_name_short() {
    return param_name_short;
  }
  public String get_param_name_long() {
    return param_name_long;
  }
  public String get_param_name_upload() {
    return param_name_upload;
  }
  public Long get_param_group() {
    return param_group;
  }
  public Long get_param_type() {
    return param_type;
  }
  public Integer get_is_required() {
    return is_required;
  }
  public Integer get_show_in_filter() {
    return show_in_filter;
  }
  public String get_note_to_display() {
    return note_to_display;
  }
}
