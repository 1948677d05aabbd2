package tr.com.galvidex.insectram.network.tasks;

/**
 *  Bu islem gerektiginde geri bildirimde bulunmaktadir.
 * */

public interface SyncCallback {
    /**
     * Receives the task's final outcome; onMessage and onLogout calls, if any, come before it.
     */
    void onResult(Boolean result);

    void onLogout();

    void onMessage(String message);
}
