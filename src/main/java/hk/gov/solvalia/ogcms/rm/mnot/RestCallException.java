package hk.gov.solvalia.ogcms.rm.mnot;

/**
 * Carries the HTTP status of a failed REST call to the caller.
 */
public class RestCallException extends Exception
{
    private static final long serialVersionUID = -4850767466328985772L;

    public int httpStatusCode;

    public RestCallException(String msg, int httpStatusCode)
    {
        super(msg);
        this.httpStatusCode = httpStatusCode;
    }
}
