package io.github.zalsarel.zenclave.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Uma página de mudanças de declarações, com o próximo cursor e a indicação de que há mais páginas. */
public final class StatementChanges {
  /**
   * Each page holds only lightweight summaries, not full statements.
   */
  private final List<StatementSummary> changes;
  private final Optional<ChangeCursor> next;
  private final boolean hasMore;

  public StatementChanges(
      List<StatementSummary> changes, Optional<ChangeCursor> next, boolean hasMore) {
    // The list is copied, so changes made by the caller after construction don't show. A null list
    // throws NullPointerException.
    this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
    // Absence of a cursor is expressed with Optional.empty(), never null.
    this.next = Objects.requireNonNull(next, "next");
    this.hasMore = hasMore;
  }

  /** Mudanças desta página. */
  public List<StatementSummary> changes() {
    return changes;
  }

  /** Cursor para a próxima consulta, se houver. */
  public Optional<ChangeCursor> next() {
    return next;
  }

  /** Se há páginas além desta. */
  public boolean hasMore() {
    return hasMore;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StatementChanges)) {
      return false;
    }
    StatementChanges p = (StatementChanges) o;
    return changes.equals(p.changes) && next.equals(p.next) && hasMore == p.hasMore;
  }

  @Override
  public int hashCode() {
    return Objects.hash(changes, next, hasMore);
  }

  @Override
  public String toString() {
    // Prints next=null when there is no cursor.
    return "StatementChanges[" + changes.size() + " mudança(s), next=" + next.orElse(null)
        + ", hasMore=" + hasMore + "]";
  }
}
