/*
 * Groups the country, state and city LocationNode for one place; each level is set on its own and
 * stays null until set.
 */
package com.evrinix.trandr.model;

public class Location {
  private LocationNode country;
  private LocationNode state;
  private LocationNode city;

  public LocationNode getCountry() {
    return country;
  }

  public void setCountry(LocationNode country) {
    this.country = country;
  }

  public LocationNode getState() {
    return state;
  }

  public void setState(LocationNode state) {
    this.state = state;
  }

  public LocationNode getCity() {
    return city;
  }

  public void setCity(LocationNode city) {
    this.city = city;
  }
}
