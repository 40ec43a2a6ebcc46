package models;

/** A language the app can be shown in: its code (as in a Locale), its own name, and whether it is the current one. */
public class LanguageItem {
    private final String code;
    private final String name;
    private boolean selected;

    public LanguageItem(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
