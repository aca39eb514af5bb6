/*
 * Plain account holder with a name, a password, a dictionary id, an email and a separate password
 * for a new account; it extends no base entity. StartActivity treats a null stored User as having
 * no account.
 */
package org.belrenex.android.model;

public class User {

  private String name;

  private String password;

  private String dictionaryId;

  private String email;

  private String newAccountPassword;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getDictionaryId() {
    return dictionaryId;
  }

  public void setDictionaryId(String dictionaryId) {
    this.dictionaryId = dictionaryId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getNewAccountPassword() {
    return newAccountPassword;
  }

  public void setNewAccountPassword(String newAccountPassword) {
    this.newAccountPassword = newAccountPassword;
  }
}
