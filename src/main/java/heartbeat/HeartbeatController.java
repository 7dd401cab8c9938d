/*
 * Records app heartbeats into a HeartbeatStore and turns the stored ones into a compressed payload
 * for upload. getComponent registers the controller under three interfaces and builds it from the
 * container. scheduleFlush records a heartbeat on the background executor, getPayload reads and
 * prunes the store into gzip and URL-safe Base64 JSON, and getHeartbeatCode reports whether a
 * flush is due. All store access synchronizes on the controller, so these steps do not interleave.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import d2.Task;
import d2.Tasks;
import l2.Component;
import l2.ComponentContainer;
import l2.Dependency;
import l2.Qualified;

import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import w2.Provider;

public class HeartbeatController implements PayloadProvider, HeartbeatCodeSource {

    /**
     * Sent as the "version" field of every payload.
     */
    private static final String VERSION = "2";

    private final Context context;
    private final Executor executor;
    private final Set<HeartbeatSource> heartbeatSources;
    private final Provider<HeartbeatStore> storeProvider;
    private final Provider<e3.i_2> clock;

    public static Component<HeartbeatController> getComponent() {
        // The executor dependency is qualified with k2.a_2, so the container supplies that
        // particular Executor and not just any one.
        final Qualified<Executor> background = Qualified.qualified(k2.a_2.class, Executor.class);
        // The component is registered as the controller itself and as PayloadProvider and
        // HeartbeatCodeSource, so all three resolve to the same instance.
        return Component.builder(HeartbeatController.class, PayloadProvider.class, HeartbeatCodeSource.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(i2.e_2.class))
                .add(Dependency.setOf(HeartbeatSource.class))
                .add(Dependency.requiredProvider(e3.i_2.class))
                .add(Dependency.required(background))
                .factory(componentContainer -> createInstance(background, componentContainer))
                .build();
    }

    private static HeartbeatController createInstance(Qualified<Executor> background,
                                                      ComponentContainer componentContainer) {

        final i2.e_2 appConfig = componentContainer.get(i2.e_2.class);

        // The result of appConfig.n() is passed as the appId used to build the store.
        return new HeartbeatController(componentContainer.get(Context.class),
                appConfig.n(),
                componentContainer.setOf(HeartbeatSource.class),
                componentContainer.getProvider(e3.i_2.class),
                componentContainer.get(background));
    }

    private HeartbeatController(Context context,
                                String appId,
                                Set<HeartbeatSource> heartbeatSources,
                                Provider<e3.i_2> clock,
                                Executor executor) {

        // Each call to the provider constructs a new HeartbeatStore for this context and appId.
        this(() -> createStore(context, appId),
                heartbeatSources, executor, clock, context);
    }

    /**
     * Package-private, so a different store provider can be supplied directly instead of the one
     * built from context and appId.
     */
    HeartbeatController(Provider<HeartbeatStore> storeProvider,
                        Set<HeartbeatSource> heartbeatSources,
                        Executor executor,
                        Provider<e3.i_2> clock,
                        Context context) {
        this.storeProvider = storeProvider;
        this.heartbeatSources = heartbeatSources;
        this.executor = executor;
        this.clock = clock;
        this.context = context;
    }

    private static HeartbeatStore createStore(Context context, String appId) {
        return new HeartbeatStore(context, appId);
    }

    /**
     * Holds the same monitor as getPayload and getHeartbeatCode, so a record never overlaps a
     * read, prune or flush check. It returns Void so that Tasks.call can run it.
     */
    private Void recordHeartbeat() {
        synchronized (this) {
            final HeartbeatStore heartbeatStore = storeProvider.get();
            final long millis = System.currentTimeMillis();
            heartbeatStore.record(millis, clock.get().a());
            return null;
        }
    }

    @Override
    public Task getPayload() {
        // Before the user unlocks the device, a completed task with an empty string is returned
        // and the store is not touched.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }

        return Tasks.call(executor, () -> {
            synchronized (HeartbeatController.this) {
                final HeartbeatStore heartbeatStore = storeProvider.get();

                // The entries are read before prune runs, so the payload reflects the store as it
                // was before pruning.
                final List<HeartbeatEntry> heartbeats = heartbeatStore.getHeartbeats();
                heartbeatStore.prune();

                final JSONArray heartbeatsJSON = new JSONArray();
                for (int i = 0; i < heartbeats.size(); i++) {

                    final HeartbeatEntry heartbeatEntry = heartbeats.get(i);
                    // Each entry becomes {"agent": ..., "dates": [...]} inside the "heartbeats"
                    // array.
                    final JSONObject map = new JSONObject();

                    map.put("agent", heartbeatEntry.getAgent());
                    map.put("dates", new JSONArray(heartbeatEntry.getDates()));

                    heartbeatsJSON.put(map);
                }

                final JSONObject map = new JSONObject();
                map.put("heartbeats", heartbeatsJSON);
                map.put("version", VERSION);

                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The bytes flow through gzip, then Base64, then into out. Try-with-resources
                // closes the streams in reverse order, so gzip writes its trailer and Base64
                // flushes its last bits before out is read below.
                try (final Base64OutputStream base64OutputStream =
                             new Base64OutputStream(
                                     out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                     final GZIPOutputStream gzipOutputStream =
                             new GZIPOutputStream(base64OutputStream)) {
                    gzipOutputStream.write(map.toString().getBytes("UTF-8"));
                }
                return out.toString("UTF-8");
            }
        });
    }

    @Override
    public synchronized CodeResult getHeartbeatCode(String date) {
        final long millis = System.currentTimeMillis();
        final HeartbeatStore heartbeatStore = storeProvider.get();
        if (heartbeatStore.shouldFlush(millis)) {
            heartbeatStore.markFlushed();
            return CodeResult.GLOBAL;
        }
        return CodeResult.NONE;
    }

    public Task scheduleFlush() {
        // Returns a completed null task when no heartbeat sources are registered, or before the
        // user unlocks the device. Otherwise the recording runs on the background executor.
        if (heartbeatSources.size() <= 0) {
            return Tasks.forResult(null);
        }

        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }

        return Tasks.call(executor, this::recordHeartbeat);
    }

}
