package presenter;

/** The main menu's presenter. */
public class MenuPresenter {
}
