/*
 * Builds a Gravatar avatar URL from the MD5 hex of the stored email, with a fixed fallback image
 * and an optional size.
 */
package ru.tornevio.util;

public class Gravatar {

  protected static final String baseUrl = "http://www.gravatar.com/avatar/";

  public String email;

  public Gravatar(String email) {
    this.email = email;
  }

  public String getGravatarHref(int size) {
    String md5 = MD5Util.md5Hex(email);

    String url = baseUrl + md5 + "?default=http%3A%2F%2Fportal.example%2Fwp-content%2Fthemes%2Fportal%2Fimg%2Fportal-default-userpic.png";
    // A size of 0 leaves out the s parameter, so the service default size applies.
    if (size != 0) {
      url += "&s=" + size;
    }
    return url;
  }

}
