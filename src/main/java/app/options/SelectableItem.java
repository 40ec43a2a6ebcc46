/*
 * Holds one selectable entry whose id and name are read from the JSON keys "id" and "name" by
 * Gson, plus a selected flag and a description that the app sets afterwards; id and name have no
 * setters here.
 */
package app.options;

import com.google.gson.annotations.SerializedName;

public class SelectableItem {

  @SerializedName("id")
  private int identifier;

  @SerializedName("name")
  private String name;

  private boolean selected;
  private String description;

  /**
   * Description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Identifier
   */
  public int getId() {
    return identifier;
  }

  /**
   * Name
   */
  public String getName() {
    return name;
  }

  /**
   * Selected state
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Sets description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Sets selected state
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
