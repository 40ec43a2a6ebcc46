package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * An order requirement of the backend (child seat, pet, air conditioning …).
 */
public class Requirement {
    /** The kind of value a requirement takes. */
    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM,
        @SerializedName("date") DATE,
        @SerializedName("date_time") DATE_TIME
    }

    /** A requirement's value: one of the fields, as its type says. Dates are epoch milliseconds. */
    public static class Value {
        @SerializedName("type")
        private ValueType valueType;
        @SerializedName("bool_value")
        private boolean booleanValue;
        @SerializedName("num_value")
        private long numberValue;
        @SerializedName("decimal_value")
        private double decimalValue;
        /** Digits after the point a decimal number takes; 0 for whole numbers. */
        @SerializedName("num_frac_len")
        private int typeNumFracLen;
        @SerializedName("str_value")
        private String stringValue;
        @SerializedName("translated_value")
        private String translatedCurrentValue;
        @SerializedName("use_seconds")
        private boolean useSecondsForDateTime;
        /** A number's bounds and the step of its buttons. */
        @SerializedName("num_min")
        private double typeNumMinValue;
        @SerializedName("num_max")
        private double typeNumMaxValue;
        @SerializedName("num_step")
        private double typeNumIncrement = 1;
        /** The longest text a text requirement takes. */
        @SerializedName("str_max_len")
        private int typeStrMaxLen = 255;
        /** The client changed it since it was loaded. */
        private transient boolean valueChanged;

        public ValueType getValueType() {
            return valueType;
        }

        public boolean getBooleanValue() {
            return booleanValue;
        }

        public void setBooleanValue(boolean booleanValue) {
            this.booleanValue = booleanValue;
            valueChanged = true;
        }

        public long getNumberValue() {
            return numberValue;
        }

        public void setNumberValue(long numberValue) {
            this.numberValue = numberValue;
            valueChanged = true;
        }

        public boolean isDecimalValue() {
            return typeNumFracLen > 0;
        }

        public double getDecimalValue() {
            return decimalValue;
        }

        public void setDecimalValue(double decimalValue) {
            this.decimalValue = decimalValue;
            valueChanged = true;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public String getStringValue() {
            return stringValue;
        }

        public void setStringValue(String stringValue) {
            this.stringValue = stringValue;
            valueChanged = true;
        }

        public String getTranslatedCurrentValue() {
            return translatedCurrentValue;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        public boolean isValueChanged() {
            return valueChanged;
        }

        /** The value of the requirement's type: a Boolean, Long, Double or String. */
        public Object getCurrentValue() {
            switch (valueType) {
                case BOOL:
                    return booleanValue;
                case STR:
                case ENUM:
                    return stringValue;
                default:
                    return isDecimalValue() || valueType == ValueType.NUM_LIST ? (Object) decimalValue : (Object) numberValue;
            }
        }

        public void setCurrentValue(boolean value) {
            setBooleanValue(value);
        }

        public void setCurrentValue(long value) {
            setNumberValue(value);
        }

        public void setCurrentValue(double value) {
            setDecimalValue(value);
        }

        public void setCurrentValue(String value) {
            setStringValue(value);
        }

        public double getTypeNumMinValue() {
            return typeNumMinValue;
        }

        public double getTypeNumMaxValue() {
            return typeNumMaxValue;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement;
        }

        public boolean negativeValuesAllowed() {
            return typeNumMinValue < 0;
        }

        public int getTypeStrMaxLen() {
            return typeStrMaxLen;
        }
    }

    /** The rating band of a ride's feedback: none given, 1-2, 3, 4-5. */
    public enum Rating {
        NONE, BAD, MIDDLE, GOOD;

        public static Rating fromInteger(int rating) {
            return rating <= 0 ? NONE : rating <= 2 ? BAD : rating == 3 ? MIDDLE : GOOD;
        }
    }

    @SerializedName("id")
    private long requirementId;
    @SerializedName("name")
    private String name;
    /** The client may name it in the ride's feedback. */
    @SerializedName("can_use_for_feedback")
    private boolean canUseForFeedback;
    private transient boolean selectedFeedback;
    @SerializedName("value")
    private Value value;
    /** The requirement through which the client's tips for the driver are paid. */
    @SerializedName("is_tips")
    private boolean tips;

    /** A requirement of the backend; the requirements list's link rows have negative ids. */
    public boolean isRequirement() {
        return requirementId >= 0;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    /** The number the requirement holds (a tip's sum, for one); null when its value is not a number. */
    public Double getAmount() {
        if (value == null || value.getValueType() != ValueType.NUM) {
            return null;
        }
        return value.isDecimalValue() ? value.getDecimalValue() : (double) value.getNumberValue();
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isTips() {
        return tips;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    /** A feedback requirement may be named once the ride has a rating. */
    public boolean isUseAttrForRating(Rating rating) {
        return canUseForFeedback && rating != Rating.NONE;
    }

    /** The icon of a requirement in the feedback choices. */
    public static int getImageForFeedback(Requirement requirement) {
        return ru.zenrenix.taxophone.R.drawable.ic_feedback_requirement;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Requirement && ((Requirement) o).requirementId == requirementId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(requirementId);
    }
}
