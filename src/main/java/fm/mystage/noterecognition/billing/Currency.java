/*
 * Maps currency constants to their code strings; EURO carries EUR.
 */
package fm.mystage.noterecognition.billing;

public enum Currency {

    EURO("EUR");
    String value = "";

    Currency(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
