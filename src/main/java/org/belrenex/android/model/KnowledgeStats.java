/*
 * Holds three nullable counters and gives them value semantics: equality and hashing use all three
 * fields, and toString prints the myknowledge-over-total pair.
 */
package org.belrenex.android.model;

public class KnowledgeStats {

  private Integer myknowledge;

  private Integer repetition;

  private Integer total;

  public Integer getMyknowledge() {
    return myknowledge;
  }

  public void setMyknowledge(Integer myknowledge) {
    this.myknowledge = myknowledge;
  }

  public Integer getRepetition() {
    return repetition;
  }

  public void setRepetition(Integer repetition) {
    this.repetition = repetition;
  }

  public Integer getTotal() {
    return total;
  }

  public void setTotal(Integer total) {
    this.total = total;
  }

  @Override
  public boolean equals(Object obj) {
    // Two nulls match each other, but a null field never equals a non-null one, so a null count
    // and a count of 0 are unequal here.
    return obj instanceof KnowledgeStats
            && (
                    (this.myknowledge!=null ? this.myknowledge
                            .equals(((KnowledgeStats)obj).getMyknowledge()) : ((KnowledgeStats)obj).getMyknowledge()==null)
                    && (this.total!=null ? this.total.equals(((KnowledgeStats)obj).getTotal()) : ((KnowledgeStats)obj).getTotal()==null)
                    && (this.repetition!=null ? this.repetition.equals(((KnowledgeStats) obj).getRepetition()) : ((KnowledgeStats) obj).getRepetition()==null));
  }

  @Override
  public int hashCode() {
    // Folds myknowledge, total, then repetition with factor 31, a null counting as 0, so objects
    // equal under equals hash the same.
    return ((myknowledge!=null ? myknowledge.hashCode() : 0) * 31 + (total!=null ? total.hashCode() : 0)) * 31
            + (repetition!=null ? repetition.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Null counts print as 0, so myknowledge 3 with total null gives "3/0"; repetition is left
    // out.
    return (myknowledge!=null?String.valueOf(myknowledge):"0")
            +"/"
            +(total!=null?String.valueOf(total):"0");
  }
}
