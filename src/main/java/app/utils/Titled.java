package app.utils;

/** Something shown under a title. */
public interface Titled {
    String getTitle();
}
