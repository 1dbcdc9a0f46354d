package draleria.plugin;

/**
 * Told when the car's media side connects, before Dart gets onDraleRiaConnect.
 */
public interface DraleRiaConnectListener {
    void onConnect();
}
