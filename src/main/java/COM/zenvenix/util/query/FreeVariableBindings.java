package COM.zenvenix.util.query;

import java.util.Hashtable;

/**
 * The values bound to the free variables of a query.
 */
public class FreeVariableBindings {

    /** Free variable name -> value */
    private Hashtable values = new Hashtable();

    /** Bind the free variable name to value */
    public void bind(String name, Object value) {
	// Hashtable rejects a null name or value with a NullPointerException. Binding a name again
	// replaces its value.
	values.put(name, value);
    }

    /** Return the value bound to the free variable name */
    Object get(String name) {
	// An unbound name gives null.
	return values.get(name);
    }
}
