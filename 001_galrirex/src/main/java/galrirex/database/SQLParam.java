/*
 * Wraps a named statement parameter as text plus a type name. Each typed getter parses the stored
 * text again on every call, so the caller should pick the getter that matches getDataType.
 */
package galrirex.database;

/**
 * Parametr pripraveneho SQL prikazu: jmeno, hodnota jako text a datovy typ
 * ("boolean", "byte", "char", "short", "int", "long", "float", "double", "string").
 */
public class SQLParam {

    private String name;
    private String value;
    private String dataType;

    public SQLParam(String name, String value, String dataType) {
        this.name = name;
        this.value = value;
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    public String getStringValue() {
        return value;
    }

    /**
     * parseBoolean never throws: only "true" in any letter case gives true, and anything else,
     * null included, gives false.
     */
    public boolean getBooleanValue() {
        return Boolean.parseBoolean(value);
    }

    /**
     * Each numeric getter throws NumberFormatException for null, blank or out-of-range text, for
     * example "200" here, because a byte only reaches 127.
     */
    public byte getByteValue() {
        return Byte.parseByte(value);
    }

    public short getShortValue() {
        return Short.parseShort(value);
    }

    public int getIntValue() {
        return Integer.parseInt(value);
    }

    public long getLongValue() {
        return Long.parseLong(value);
    }

    public float getFloatValue() {
        return Float.parseFloat(value);
    }

    public double getDoubleValue() {
        return Double.parseDouble(value);
    }
}
