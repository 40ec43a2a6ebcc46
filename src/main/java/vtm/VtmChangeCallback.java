package vtm;

/** Told when the client confirms switching to another taxi company. */
public interface VtmChangeCallback {
    void onConfirm();
}
