package app.factory;

import android.content.Context;

import inject.Provider;

/**
 * Factory that creates a {@link ViewHolder} from a context, a string and an int.
 *
 * <p>The providers are dereferenced and passed to the {@link ViewHolder} constructor
 * in declaration order.
 */
public final class ViewFactory implements di.Factory<ViewHolder> {

    /**
     * Each provider is read once per get() call, in declaration order.
     */
    private final Provider<Context> contextProvider;
    private final Provider<String> stringProvider;
    private final Provider<Integer> intProvider;

    public ViewFactory(
            Provider<Context> contextProvider,
            Provider<String> stringProvider,
            Provider<Integer> intProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.intProvider = intProvider;
    }

    public static ViewFactory create(
            Provider<Context> contextProvider,
            Provider<String> stringProvider,
            Provider<Integer> intProvider) {
        return new ViewFactory(contextProvider, stringProvider, intProvider);
    }

    /**
     * Static entry point that builds a ViewHolder from plain values, without providers.
     */
    public static ViewHolder createView(Context context, String label, int code) {
        return new ViewHolder(context, label, code);
    }

    @Override
    public ViewHolder get() {
        // intProvider.get() is unboxed to int, so a null Integer throws NullPointerException
        // before the ViewHolder is built.
        return createView(
                contextProvider.get(),
                stringProvider.get(),
                intProvider.get());
    }
}
