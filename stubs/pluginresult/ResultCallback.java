// Stand-in for the host's method channel reply.
package pluginresult;

public interface ResultCallback {
    void success(Object result);

    /**
     * The host's reply also has error, which this stub lacks.
     */
    void notImplemented();
}
