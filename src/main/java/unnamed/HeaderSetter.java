/*
 * Callback contract for receiving one header as a name and a value.
 */
package unnamed;

public interface HeaderSetter {
    void setHeader(String name, String value);
}
