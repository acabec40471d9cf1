/*
 * Holds one album photo reference plus a flag telling whether that album has finished processing,
 * serializable so the pair travels as one object.
 */
package com.evrinix.trandr.model;

import java.io.Serializable;

public class AlbumData implements Serializable {
  private static final long serialVersionUID = 166223596263L;
  public String photo;
  //false: processing, need check
  //true: album processed
  public boolean isProcessed;

  public AlbumData(String photo, boolean isProcessed){
    this.photo = photo;
    this.isProcessed = isProcessed;
  }
}
