package app.jaldato.view;

import android.content.Context;

import session.UserSession;

import java.util.List;

import settings.Settings2;

import hints.SpecialTransportHint;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseMenuView;

/**
 * Меню выбора типа экипажа
 */
public class CrewTypeMenuView extends BaseMenuView {

  public CrewTypeMenuView(Context context) {
    super(context);
    initViews();
  }

  /**
   * Resolves selectedIndex against the current list; leaves selectedCrewType null when the list is
   * missing, the index is past the end or the type is unavailable. A negative index is not checked
   * here; applyCrewType guards it.
   */
  private void updateSelectedCrewType() {
    final List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);
    // если в списке категорий ничего нет или выбранная категория вне списка
    if (crewTypes == null || selectedIndex >= crewTypes.size()) {
      selectedCrewType = null;
      return;
    }
    selectedCrewType = crewTypes.get(selectedIndex);
    // если категория в списке, но она не доступна
    if (selectedCrewType != null &&
        !selectedCrewType.isAvailable()) {
      selectedCrewType = null;
    }
  }

  private void reloadCrewTypes() {
    // если не задан List<CrewType>
    final List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);
    if (crewTypes == null) return;

    // иначе задаем и выделяем ТАБ
    adapter.setItems(crewTypes);
    // Tabs are bound to the pager only for a non-empty list; the adapter refresh and tab update
    // run either way.
    if (tabLayout != null && crewTypes.size() > 0) {
      tabLayout.setupWithViewPager(pager, true);
    }
    adapter.refresh();
    updateTabs();
  }

  @Override
  public void onMenuShown() {
    // Only remembers the page shown now; the crew type itself is resolved later, in applyCrewType.
    selectedIndex = pager.getCurrentItem();
    selectedCrewType = null;

    reloadCrewTypes();
  }

  /**
   * Показывает подсказку о выборе доступного спецтранспорта, если он есть
   */
  public boolean trySelectCrewType() {
    if (hintListener != null && hasAvailableCrewTypes()) {
      hintListener.showHint(SpecialTransportHint.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
      return true;
    }
    return false;
  }

  /**
   * Saves the id and the selected flag only for an available type. The reset to -1 means a second
   * call without onMenuShown saves nothing.
   */
  public void applyCrewType() {
    if (selectedIndex >= 0) {
      updateSelectedCrewType();
      if (selectedCrewType != null) {
        // выбираем и сохраняем тип
        Settings2.getInstance().setCrewTypeId(selectedCrewType.getId());
        Settings2.getInstance().setCrewTypeSelected(true);
      }
    }
    // и вне зависимости от успеха - нуль
    selectedCrewType = null;
    selectedIndex = -1;
  }
}
