package com.evrinix.trandr.model;

/**
 * The sign-in email and the MD5 of the password. The MD5 is also the XMPP password.
 */
public class AuthToken {
  private String email;
  private String pwd;

  public AuthToken(String email, String pwd) {
    this.email = email;
    this.pwd = pwd;
  }

  public String getEmail() {
    return email;
  }

  public String getPwd() {
    return pwd;
  }
}
