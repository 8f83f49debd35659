package COM.zenvenix.util.query;

/**
 * The values bound to the free variables of a query.
 */
public class FreeVariableBindings {

}
