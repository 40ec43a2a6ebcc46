package customization_models;

/** The answer to the customization request (getCustomization): Ok, or the backend's refusal. */
public class Customization {
    public enum Status { Ok, Error }

    private final Status status;

    public Customization(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
