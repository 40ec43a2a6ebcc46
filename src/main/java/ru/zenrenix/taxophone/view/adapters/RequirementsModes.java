package ru.zenrenix.taxophone.view.adapters;

/** How RequirementsAdapter shows its rows, and which way a number row's step buttons go. */
public final class RequirementsModes {
    private RequirementsModes() {
    }

    /** PARAMS: the requirements of an order being made, editable; STATUS and HISTORY: read only. */
    public enum RequirementsListMode {
        PARAMS,
        STATUS,
        HISTORY
    }

    public enum StepDirection {
        ADD,
        SUB
    }
}
