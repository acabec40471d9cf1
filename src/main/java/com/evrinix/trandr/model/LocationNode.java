/*
 * One level of a location tree, linked to its parent level by id, with every string field
 * defaulting to empty.
 */
package com.evrinix.trandr.model;

import java.io.Serializable;

public class LocationNode implements Serializable {
  public static final String ID = "id";
  public static final String NAME = "name";
  public static final String PARENT = "parent";
  public static final String ISO = "iso";

  public String id = "";
  public String name = "";
  public String parent = "";
  public String iso = "";
  public boolean isSelected = false;

  public LocationNode(){}

  public LocationNode(String id, String name, String parent){
    this.id = id;
    this.name = name;
    this.parent = parent;
  }
  /**
   * Copies id, name, parent and iso into a new node; isSelected is not copied, so the copy starts
   * unselected.
   */
  public LocationNode cloneNode(){
    LocationNode node = new LocationNode(this.id, this.name, this.parent);
    node.iso = this.iso;
    return node;
  }
  @Override
  public String toString(){
    return new StringBuffer().append("location node(id:").append(id).append(" name:")
        .append(name).append(")").toString();
  }
}
