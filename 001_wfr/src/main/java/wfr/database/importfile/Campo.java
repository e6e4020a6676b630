/*
 * Describes one fixed-position field of an imported text line (name, start and end offset, type
 * and mask) and cuts that field's text out of a line.
 */
package wfr.database.importfile;

public class Campo {
  private int inicio;

  private String name;
  private int fim;
  private String mascara;
  private String tipo;

  public int getFim() {
    return this.fim;
  }

  public int getInicio() {
    return this.inicio;
  }

  public void setTipo(String tipo) {
    this.tipo = tipo;
  }

  public Campo(String name, int inicio, int fim, String tipo) {
    this.name = name;
    setInicio(inicio);
    setFim(fim);
    this.tipo = tipo;
  }

  /**
   * Offsets are zero-based with fim exclusive, as in substring; a negative inicio becomes 0 and
   * fim is clamped to the line length. Example: inicio 2, fim 5 on ABCDEFG gives CDE, and on ABC
   * gives C. A null or empty line, or fim not above inicio, yields an empty string; the result is
   * always trimmed.
   */
  public String extractValue(String value) {
    String newValue = "";
    int newInicio = this.inicio < 0 ? 0 : this.inicio;
    int newFim = value != null && this.fim > value.length() ? value.length() : this.fim;
    if (value != null && !value.equals("") && newFim > newInicio)
      newValue = value.substring(newInicio, newFim);
    return newValue.trim();
  }

  public void setMascara(String mascara) {
    this.mascara = mascara;
  }

  public String getTipo() {
    return this.tipo;
  }

  public String getName() {
    return this.name;
  }

  public void setFim(int fim) {
    this.fim = fim;
  }

  public void setInicio(int inicio) {
    this.inicio = inicio;
  }

  public String getMascara() {
    return this.mascara;
  }
}
