/*
 * Builds a new Presenter on every get(), reading a fresh view scope, cache scope, identifier and
 * view holder from their providers at that moment. The flags provider itself is handed to the
 * presenter for later use. The static createPresenter performs the same construction for callers
 * holding plain values.
 */
package app.factory;

import inject.Provider;
import scope.Scope;

/**
 * Factory that creates {@link Presenter} instances on demand.
 *
 * <p>The first four providers are dereferenced and passed to the {@link Presenter}
 * constructor in declaration order; the last provider is passed through as is.
 */
public final class PresenterFactory implements di.Factory<Presenter> {

    private final Provider<Scope> viewProvider;
    private final Provider<Scope> cacheProvider;
    private final Provider<Identifier> idProvider;
    private final Provider<ViewHolder> configProvider;
    /**
     * Kept as a provider rather than read here, so the presenter decides when the flags are
     * fetched.
     */
    private final Provider<Object> flagsProvider;

    public PresenterFactory(
            Provider<Scope> viewProvider,
            Provider<Scope> cacheProvider,
            Provider<Identifier> idProvider,
            Provider<ViewHolder> configProvider,
            Provider<Object> flagsProvider) {
        this.viewProvider = viewProvider;
        this.cacheProvider = cacheProvider;
        this.idProvider = idProvider;
        this.configProvider = configProvider;
        this.flagsProvider = flagsProvider;
    }

    public static PresenterFactory create(
            Provider<Scope> viewProvider,
            Provider<Scope> cacheProvider,
            Provider<Identifier> idProvider,
            Provider<ViewHolder> configProvider,
            Provider<Object> flagsProvider) {
        return new PresenterFactory(
                viewProvider,
                cacheProvider,
                idProvider,
                configProvider,
                flagsProvider);
    }

    /**
     * id and config are typed as Object and cast; a value of another type throws
     * ClassCastException here rather than inside the presenter.
     */
    public static Presenter createPresenter(
            Scope viewScope,
            Scope cacheScope,
            Object id,
            Object config,
            Provider<Object> flags) {
        return new Presenter(viewScope, cacheScope, (Identifier) id, (ViewHolder) config, flags);
    }

    @Override
    public Presenter get() {
        // Goes through createPresenter; the typed providers mean its casts always succeed.
        return createPresenter(
                viewProvider.get(),
                cacheProvider.get(),
                idProvider.get(),
                configProvider.get(),
                flagsProvider);
    }
}
