package io.github.zalsarel.zenclave.client.revocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Uma CRL por entregar, conforme o serviço pede em {@link RevocationClient#missing}.
 *
 * <p>Além do nome do emissor, traz as URLs de onde baixá-la e o nível do elo.
 */
public final class MissingList {
  private final String issuerName;
  private final List<String> urls;
  private final int level;

  public MissingList(String issuerName, List<String> urls, int level) {
    this.issuerName = Objects.requireNonNull(issuerName, "issuerName");
    // The URLs are copied into a read-only list, so later changes to the caller's list never show
    // here.
    this.urls = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(urls, "urls")));
    this.level = level;
  }

  public String issuerName() {
    return issuerName;
  }

  public List<String> urls() {
    return urls;
  }

  public int level() {
    return level;
  }

  @Override
  public boolean equals(Object o) {
    // A null argument fails this test and yields false.
    if (!(o instanceof MissingList)) {
      return false;
    }
    MissingList m = (MissingList) o;
    // Level, name and URLs in order must all match; hashCode uses the same three fields so the two
    // agree.
    return level == m.level && issuerName.equals(m.issuerName) && urls.equals(m.urls);
  }

  @Override
  public int hashCode() {
    return Objects.hash(issuerName, urls, level);
  }

  @Override
  public String toString() {
    return "MissingList{" + issuerName + ", nível " + level + ", " + urls + "}";
  }
}
