package hints;

/** What shows the menu's hints. */
public interface HintsController {
}
