/*
 * A bean for one row of the store property table, filled and read by the global properties
 * repositories.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * One store property: a name and its text value, stamped with the store progress that last
 * changed it.
 */
public class GlobalPropertyObject {

    private String name;
    private String value;
    /**
     * Boxed, so it may be null. Following the bean naming of getLast_Modified and
     * setLast_Modified, the property is named Last_Modified.
     */
    private Long last_Modified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getLast_Modified() {
        return last_Modified;
    }

    public void setLast_Modified(Long last_Modified) {
        this.last_Modified = last_Modified;
    }

}
