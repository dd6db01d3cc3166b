package io.github.zalsarel.zenclave.client.signing;

import java.util.Objects;
import java.util.Optional;

/**
 * Um campo de um documento já renderizado para o idioma pedido.
 *
 * <p>{@code value} é o valor bruto; {@code display} é a sua forma apresentável.
 */
public final class RenderedField {

  private final String key;
  private final String title;
  private final String description;
  private final boolean required;
  private final String format;
  private final String value;
  private final String display;

  /**
   * @param key         chave do campo.
   * @param title       título do campo.
   * @param description descrição do campo.
   * @param required    se o campo é obrigatório.
   * @param format      formato do valor.
   * @param value       valor bruto; pode ser nulo.
   * @param display     forma apresentável do valor; pode ser nula.
   */
  public RenderedField(String key, String title, String description, boolean required,
      String format, String value, String display) {
    // The key, title, description and format must be non-null. The value and display may be null
    // and come back as Optional.empty().
    this.key = Objects.requireNonNull(key, "key");
    this.title = Objects.requireNonNull(title, "title");
    this.description = Objects.requireNonNull(description, "description");
    this.required = required;
    this.format = Objects.requireNonNull(format, "format");
    this.value = value;
    this.display = display;
  }

  public String key() {
    return key;
  }

  public String title() {
    return title;
  }

  public String description() {
    return description;
  }

  public boolean required() {
    return required;
  }

  public String format() {
    return format;
  }

  /** O valor bruto, se houver. */
  public Optional<String> value() {
    return Optional.ofNullable(value);
  }

  /** A forma apresentável do valor, se houver. */
  public Optional<String> display() {
    return Optional.ofNullable(display);
  }

  @Override
  public boolean equals(Object o) {
    // The instanceof check also rejects null, so equals(null) returns false.
    if (!(o instanceof RenderedField)) {
      return false;
    }
    RenderedField f = (RenderedField) o;
    // The value and display go through Objects.equals because either can be null, and two nulls
    // compare equal.
    return key.equals(f.key) && title.equals(f.title) && description.equals(f.description)
        && required == f.required && format.equals(f.format) && Objects.equals(value, f.value)
        && Objects.equals(display, f.display);
  }

  @Override
  public int hashCode() {
    // This uses the same seven fields as equals, keeping hashCode consistent with it. Objects.hash
    // accepts the null ones.
    return Objects.hash(key, title, description, required, format, value, display);
  }

  /**
   * When display is null, the text reads key=null.
   */
  @Override
  public String toString() {
    // O valor bruto fica fora da representação textual.
    return "RenderedField[" + key + "=" + display + "]";
  }
}
