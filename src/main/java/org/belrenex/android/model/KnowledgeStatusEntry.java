/*
 * Final pair of an Integer id and a knowledgestatus value, both set in the constructor and still
 * changeable through the setters.
 */
package org.belrenex.android.model;

public final class KnowledgeStatusEntry {

  private Integer id;

  private Integer knowledgestatus;

  public KnowledgeStatusEntry(Integer id, Integer knowledgestatus) {
    this.id = id;
    this.knowledgestatus = knowledgestatus;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getKnowledgestatus() {
    return knowledgestatus;
  }

  public void setKnowledgestatus(Integer knowledgestatus) {
    this.knowledgestatus = knowledgestatus;
  }

}
