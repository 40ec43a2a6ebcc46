package components;

import dagger.Component;
import modules.FundsFillingModule;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

/** Injects the top-up screen: its view and presenter. */
@Component(modules = FundsFillingModule.class)
public interface FundsFillingComponent {

    void inject(FundsFillingActivity activity);
}
