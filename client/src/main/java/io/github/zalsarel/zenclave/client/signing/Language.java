package io.github.zalsarel.zenclave.client.signing;

/** Idioma de renderização dos documentos. */
public enum Language {

  EN("en"),
  PTBR("ptbr");

  /**
   * This is the lowercase Candid case name, for example "ptbr" for PTBR.
   */
  private final String candidCase;

  Language(String candidCase) {
    this.candidCase = candidCase;
  }

  /** O case correspondente no Candid do backend. */
  public String candidCase() {
    return candidCase;
  }
}
