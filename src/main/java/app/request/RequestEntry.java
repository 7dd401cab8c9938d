/*
 * A plain record of one entry's string fields; the byte constants give 1 for true and 2 for false.
 */
package app.request;

public class RequestEntry
{
    public static final byte GROUP_VALUE_BOOL_TRUE = 1;
    public static final byte GROUP_VALUE_BOOL_FALSE = 2;

    public String key;
    public String value;
    public String name;
    public String description;
    public String type;
    public String parent;
    public String seqNum;
    public String previousValue;
}
