/*
 * Keeps one shared template of the last order (draft, crew type, requirements, payment type, card
 * and bonus choice), reached through getInstance. Setters return the same instance so a caller can
 * chain them, and clear puts every field back to its starting value.
 */
package ordermodels;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The last order's draft, crew type, requirements and payment, kept to make the same order again.
 */
public class OrderTemplate {
    /**
     * Created when the class loads, so getInstance never returns null; nothing here synchronizes
     * access to the fields.
     */
    private static final OrderTemplate instance = new OrderTemplate();

    private ActiveOrder activeOrder;
    private CrewType crewType;
    private List<Requirement> requirements;
    private String paymentType;
    private String cardId;
    private boolean useBonus;

    public static OrderTemplate getInstance() {
        return instance;
    }

    public ActiveOrder getActiveOrder() {
        return activeOrder;
    }

    /**
     * Returning this allows, for example,
     * getInstance().setActiveOrder(a).setCrewType(t).setUseBonus(true) in one statement.
     */
    public OrderTemplate setActiveOrder(ActiveOrder activeOrder) {
        this.activeOrder = activeOrder;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public OrderTemplate setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public OrderTemplate setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public OrderTemplate setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getCardId() {
        return cardId;
    }

    public OrderTemplate setCardId(String cardId) {
        this.cardId = cardId;
        return this;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public OrderTemplate setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        return this;
    }

    /**
     * Leaves the instance as it was when made: every reference null and useBonus false.
     */
    public void clear() {
        activeOrder = null;
        crewType = null;
        requirements = null;
        paymentType = null;
        cardId = null;
        useBonus = false;
    }
}
