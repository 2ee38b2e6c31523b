/*
 * Stand-in for the NUBOMEDIA WebRTC peer library (fi.vtt.nubomedia, not served by the registries
 * this build reaches): only the members this project calls. It runs the tasks it is given, in order, on its own thread.
 */
package fi.vtt.nubomedia.utilitiesandroid;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LooperExecutor implements Executor {

    private ExecutorService thread;

    public synchronized void requestStart() {
        if (thread == null) {
            thread = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public synchronized void execute(Runnable task) {
        thread.execute(task);
    }
}
