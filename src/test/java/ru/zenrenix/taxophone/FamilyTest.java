/*
 * Signs in, adds one family member straight through the changeEmployee API, then opens the family
 * screen and checks that it lists that member. Next it fills the invite form, sends it, waits for
 * the success comment and confirms through getClientInfo that the backend now holds two members,
 * the invited one second. Finally it removes the first row and checks that both the screen and the
 * backend keep only the invited member.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import clients.ClientInfoProvider;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;

/** The family screen, opened from the side menu, lists the members the stand-in keeps, an invite sent from its form reaches it, and a member is removed by a tap. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void theMembersAreListedAndAnInviteReachesTheBackend() throws Exception {
        String token = SideMenu.signIn("+7 900 000-00-13");
        // Clears the cached client so the screen loads this test's client and not one kept from an
        // earlier sign-in in the same JVM.
        ClientInfoProvider.getInstance().setCurrentClient(null);   // the client an earlier test in this JVM signed in
        JsonObject kate = new JsonObject();
        kate.addProperty("action", "add");
        kate.addProperty("name", "Kate");
        kate.addProperty("phone", "+7 900 000-00-14");
        // Added before the screen opens, so its first load lists exactly one member.
        TaxophoneApi.execute(TaxophoneApi.service().changeEmployee(TaxophoneApi.url("changeEmployee"), token, kate));

        FamilyActivity activity = SideMenu.open(R.id.side_menu_family, FamilyActivity.class);
        LinearLayout members = activity.findViewById(R.id.family_members_layout);
        // The list fills only after the backend answers, so the test waits for the single row.
        AppLauncher.waitFor(() -> members.getChildCount() == 1);
        assertEquals("Kate", ((TextView) members.getChildAt(0).findViewById(R.id.familyMemberName)).getText().toString());

        // Opens the invite form; its name and phone inputs are filled next.
        activity.findViewById(R.id.invite_family_member_button).performClick();
        ((TextView) activity.findViewById(R.id.name_text_input)).setText("Ivan");
        ((TextView) activity.findViewById(R.id.phone_text_input)).setText("9000000015");
        activity.findViewById(R.id.invite_family_member_send_button).performClick();
        TextView result = activity.findViewById(R.id.family_invite_result_comment);
        // The result comment becomes visible only after the backend replies.
        AppLauncher.waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.family_member_invite_success), result.getText().toString());

        JsonArray employees = TaxophoneApi.execute(TaxophoneApi.service().getClientInfo(TaxophoneApi.url("getClientInfo"), token))
                .getAsJsonArray("employees");
        assertEquals(2, employees.size());
        assertEquals("Ivan", employees.get(1).getAsJsonObject().get("name").getAsString());
        // The ten digits typed come back stored with a leading 7: 9000000015 becomes 79000000015.
        assertEquals("79000000015", employees.get(1).getAsJsonObject().get("phone").getAsString());

        // a member is removed by the cross on its row
        AppLauncher.waitFor(() -> members.getChildCount() == 2);
        // Row 0 is the member added through the API, so removing it should leave only the invited
        // member.
        members.getChildAt(0).findViewById(R.id.familyMemberRemove).performClick();
        AppLauncher.waitFor(() -> members.getChildCount() == 1);
        assertEquals("Ivan", ((TextView) members.getChildAt(0).findViewById(R.id.familyMemberName)).getText().toString());
        // The removal must reach the backend too, not only the screen.
        employees = TaxophoneApi.execute(TaxophoneApi.service().getClientInfo(TaxophoneApi.url("getClientInfo"), token))
                .getAsJsonArray("employees");
        assertEquals(1, employees.size());
        assertEquals("Ivan", employees.get(0).getAsJsonObject().get("name").getAsString());
    }
}
