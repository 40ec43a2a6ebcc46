package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.jaldato.view.CrewTypeMenuView;
import cities.City;
import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToAccess;
import session.UserSession;
import special_transport.JaldaToProvider;

/** J28: the crew type picked in the special-transport menu is the unit the backend is asked for. */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
    @Test
    public void thePickedCrewTypeIsTheUnitAskedFor() throws Exception {
        City city = AppLauncher.signInInDefaultCity("+7 900 000-00-02");
        CrewTypesProvider.getInstance().load().blockingAwait();
        List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);

        CrewTypeMenuView menu = new CrewTypeMenuView(RuntimeEnvironment.getApplication());
        menu.onMenuShown();
        ((ViewPager) menu.findViewById(R.id.crew_types_pager)).setCurrentItem(1);
        menu.onMenuShown();
        menu.applyCrewType();
        JaldaToAccess access = JaldaToProvider.getInstance().loadAccess().blockingGet();

        assertEquals(1, access.getTechList().size());
        assertEquals(crewTypes.get(1).getId(), access.getTechList().get(0).crewType.getId());
        assertTrue(access.isAvailable());
    }
}
