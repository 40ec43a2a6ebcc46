package customization_models;

/** The answer to the customization request (getCustomization): Ok, or the backend's refusal. */
public class Customization {
    /** Ok, or why the backend refuses the app (its answer code); Error for any other failure. */
    public enum Status {
        Ok(0), Error(-1), Deprecated(110), NotAllowed(111), Blocked(112), NotRegistered(113);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public static Status of(int code) {
            for (Status status : values()) {
                if (status.code == code) return status;
            }
            return Error;
        }
    }

    private final Status status;

    public Customization(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
