package policy;

/** CURRENT: the policy is read; UPDATED: a changed policy is shown to be accepted before going on. */
public enum PolicyMode {
    CURRENT,
    UPDATED
}
