/*
 * Checked exception that carries a message and the HTTP status code in a public, mutable field.
 */
package app.rest;

public class RestException extends Exception
{
    private static final long serialVersionUID = -4850767466328985772L;

    public int statusCode;

    public RestException(String msg, int httpStatusCode)
    {
        super(msg);
        this.statusCode = httpStatusCode;
    }
}
