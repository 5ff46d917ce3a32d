// Stand-in for the push-messaging service's app object: initialize registers one app per name
// with its options and returns it; the service itself (token, delivery) is outside this project.
package messaging;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class MessagingApp {
    private static final Map<String, MessagingApp> apps = new HashMap<>();

    private final Context context;
    private final MessagingOptions options;
    private final String name;

    private MessagingApp(Context context, MessagingOptions options, String name) {
        this.context = context;
        this.options = options;
        this.name = name;
    }

    public static synchronized MessagingApp initialize(Context context, MessagingOptions options, String name) {
        MessagingApp app = apps.get(name);
        if (app == null) {
            app = new MessagingApp(context.getApplicationContext() != null ? context.getApplicationContext() : context, options, name);
            apps.put(name, app);
        }
        return app;
    }

    public static synchronized MessagingApp getInstance(String name) {
        return apps.get(name);
    }

    public Context getApplicationContext() { return context; }
    public MessagingOptions getOptions() { return options; }
    public String getName() { return name; }
}
