package app.ipc;

/**
 * Abstract base that passes 0 to the {@link base.Base} constructor.
 */
public abstract class DefaultBase extends base.Base {

    protected DefaultBase() {
        // Every subclass reaches base.Base with 0 and cannot choose another value.
        super(0);
    }
}
