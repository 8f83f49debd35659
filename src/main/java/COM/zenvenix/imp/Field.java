package COM.zenvenix.imp;

/** This class describes a field of a class. */
public class Field extends COM.zenvenix.Field {
  /** Creates a new field.
   *
   *  @param name  Name of new field.
   *  @param type  Type of new field.
   */
  public Field(String name, byte type) {
    super(name, type);
  }
  /** Encodes this field into the StringBuffer. */
  public void encode(StringBuffer buf, boolean encodingForSchema) {
    // Layout is the kind letter, the name, a ';' separator, then the type; an indexable field "x"
    // starts "Ix;".
    buf
      .append( isIndexable()?'I':'M')
      .append( name)
      .append( ';');
    encodeType( buf, encodingForSchema);
  }
  /*package*/ void encodeType(StringBuffer buf, boolean encodingForSchema) {
    SchemaManager.encodePrimitiveType( type, buf);
  }

  protected boolean isGTSPrimitiveType(byte typ) {
    // Accepts codes 1 through 10 inclusive, while getBasicTypeName names only 1 through 9, so code
    // 10 passes here but gets an empty name.
    if ( typ>0 && typ<11) return true;
    return false;
  }

    public String getTypeName() {
	return getBasicTypeName(type);
    }

    /** 
     * Returns a string of a basic type of the field.
     * @param type type number
     * @return type name, or an empty string for other types
     */
    protected String getBasicTypeName(byte type)
    {
	// Codes 0, negatives and 10 and above fall through to this empty string.
	String name="";

	switch(type) {
	case 1:
	    name ="byte";
	    break;
	case 2:
	    name ="char";
	    break;
	case 3:
	    name ="short";
	    break;
	case 4:
	    name ="int";
	    break;
	case 5:
	    name ="long";
	    break;
	case 6:
	    name ="float";
	    break;
	case 7:
	    name ="double";
	    break;
	case 8:
	    name ="boolean";
	    break;
	case 9:
	    name = "String";
	    break;
        }
	
	return name;
    }


}
