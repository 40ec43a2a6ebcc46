package special_transport;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import company.Company;
import component.AppComponent;
import crewtypes.CrewTypesProvider;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToAccess;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TechListItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import session.SessionManager;

/**
 * Special transport ("JaldaTo"): the units the client asks for and the backend's answer on them
 * (access), the work type, the creation of a bundle and the client's bundles with their orders.
 * Its calls run on the calling thread's scheduler: callers subscribe on io.
 */
@Singleton
public class JaldaToProvider {
    private final Gson gson = new Gson();
    private final SharedPreferences prefs;
    private final PublishSubject<JaldaToAccess> paramsChanges = PublishSubject.create();
    /** The units asked for; the access answers on them. */
    private final List<TechListItem> techList = new ArrayList<>();
    private List<WorkType> workTypes;
    private WorkType workType;
    private JaldaToAccess access;
    private boolean techListChanged;
    private boolean bundleAllowed;
    private boolean bundleCreating;
    /** Kept until a bundle is made, so a repeated request makes no second bundle. */
    private String duplicateLock = UUID.randomUUID().toString();
    private Map<OrderBundle, List<BundleItem>> orderBundles = new LinkedHashMap<>();
    private long selectedBundleId;
    private List<JaldaToOrder> bundleOrders;
    /** The client's finished bundles, newest first, as last loaded. */
    private List<OrderBundle> bundlesHistory = new ArrayList<>();

    public static JaldaToProvider getInstance() {
        return AppComponent.getInstance().jaldaToProvider();
    }

    @Inject
    JaldaToProvider() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("jaldato", Context.MODE_PRIVATE);
    }

    /** Special transport is being ordered: the selected crew type takes bundles. */
    public boolean isJaldaToMode() {
        return bundleAllowed;
    }

    public void setBundleAllowed(boolean allowed) {
        bundleAllowed = allowed;
    }

    public void setBundleCreating(boolean creating) {
        bundleCreating = creating;
    }

    /** The client has bundles, as of the last load or creation (kept across starts). */
    public boolean hasOrderBundles() {
        return prefs.getBoolean("has_bundles", false);
    }

    public int getOrderBundlesCount() {
        return orderBundles.size();
    }

    public long getSelectedBundleId() {
        return selectedBundleId;
    }

    /** The selected bundle, once the bundles are loaded. */
    public OrderBundle getOrderBundle() {
        for (OrderBundle bundle : orderBundles.keySet()) {
            if (bundle.getId() == selectedBundleId) return bundle;
        }
        for (OrderBundle bundle : bundlesHistory) {
            if (bundle.getId() == selectedBundleId) return bundle;
        }
        return null;
    }

    /** The first order of the selected bundle, once its details are loaded. */
    public JaldaToOrder getJaldaToOrder() {
        return bundleOrders == null || bundleOrders.isEmpty() ? null : bundleOrders.get(0);
    }

    /** The orders of the selected bundle, empty before its details are loaded. */
    public List<JaldaToOrder> getBundleOrders() {
        return bundleOrders != null ? bundleOrders : new ArrayList<>();
    }

    public WorkType getWorkType() {
        return workType;
    }

    public JaldaToAccess getAccess() {
        return access;
    }

    public void setAccess(JaldaToAccess access) {
        this.access = access;
    }

    public void invalidateAccess() {
        access = null;
    }

    /** The client removed units, so the order needs units left. */
    public boolean isAccessRequired() {
        return techListChanged;
    }

    public void setTechListChanged(boolean changed) {
        techListChanged = changed;
    }

    public void removeTech(TechListItem item) {
        techList.remove(item);
        if (access != null) access.getTechList().remove(item);
    }

    /** Emits a loaded access whose work type differs from the one asked for. */
    public Observable<JaldaToAccess> observeParamsChanges() {
        return paramsChanges;
    }

    /**
     * Asks the backend whether the units are free from now for the work type (the first type when
     * none is chosen; with no units yet, the selected crew type is the one unit).
     */
    public Single<JaldaToAccess> loadAccess() {
        return Single.fromCallable(() -> {
            SessionManager session = SessionManager.getInstance();
            List<WorkType> workTypes = getWorkTypes();
            if (workType == null && !workTypes.isEmpty()) workType = workTypes.get(0);
            CrewType selected = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (techList.isEmpty() && !techListChanged && selected != null) techList.add(new TechListItem(selected));
            JsonObject body = new JsonObject();
            if (workType != null) body.addProperty("work_type_id", workType.getId());
            body.add("tech_list", techJson());
            JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().getCarsForOrderBundle(
                    TaxophoneApi.url("getCarsForOrderBundle"), session.getSessionId(), companyId(), body));
            JaldaToAccess loaded = gson.fromJson(data, JaldaToAccess.class);
            List<TechListItem> items = new ArrayList<>();
            JsonArray units = data.getAsJsonArray("tech_list");
            for (int i = 0; i < units.size() && i < techList.size(); i++) {
                TechListItem item = techList.get(i);
                item.available = units.get(i).getAsJsonObject().get("available").getAsBoolean();
                items.add(item);
            }
            loaded.setTechList(items);
            access = loaded;
            if (workType != null && workType.getId() != loaded.getWorkTypeId()) {
                paramsChanges.onNext(loaded);
            }
            return loaded;
        });
    }

    /** The kinds of work bundles are made for, loaded once. */
    public synchronized List<WorkType> getWorkTypes() throws Exception {
        if (workTypes == null) {
            JsonArray types = TaxophoneApi.execute(TaxophoneApi.service().getOrderBundleTypes(TaxophoneApi.url("getOrderBundleTypes"),
                    SessionManager.getInstance().getSessionId(), companyId())).getAsJsonArray("work_types");
            workTypes = new ArrayList<>();
            for (JsonElement type : types) workTypes.add(gson.fromJson(type, WorkType.class));
        }
        return workTypes;
    }

    /** Makes a bundle of the units at the access's order time; a retry sends the same lock. */
    public Single<CreateOrderBundleResponse> createOrderBundle() {
        return Single.fromCallable(() -> {
            bundleCreating = true;
            JsonObject body = new JsonObject();
            if (workType != null) body.addProperty("work_type_id", workType.getId());
            if (access != null) body.addProperty("order_time", access.getOrderTime());
            body.add("tech_list", techJson());
            CreateOrderBundleResponse response = gson.fromJson(TaxophoneApi.execute(TaxophoneApi.service().createOrderBundle(
                    TaxophoneApi.url("createOrderBundle"), SessionManager.getInstance().getSessionId(), duplicateLock, body)),
                    CreateOrderBundleResponse.class);
            duplicateLock = UUID.randomUUID().toString();
            selectedBundleId = response.getOrderBundleId();
            prefs.edit().putBoolean("has_bundles", true).apply();
            return response;
        });
    }

    /** The client's bundles that are not finished, each with its orders in brief. */
    public Single<Map<OrderBundle, List<BundleItem>>> loadOrderBundles() {
        return Single.fromCallable(() -> {
            Map<OrderBundle, List<BundleItem>> bundles = new LinkedHashMap<>();
            for (JsonElement e : TaxophoneApi.execute(TaxophoneApi.service().getOrderBundles(TaxophoneApi.url("getOrderBundles"),
                    SessionManager.getInstance().getSessionId(), companyId())).getAsJsonArray("order_bundles")) {
                OrderBundle bundle = gson.fromJson(e, OrderBundle.class);
                bundles.put(bundle, bundle.getOrders() != null ? bundle.getOrders() : new ArrayList<>());
            }
            orderBundles = bundles;
            if (selectedBundleId == 0 && !bundles.isEmpty()) selectedBundleId = bundles.keySet().iterator().next().getId();
            prefs.edit().putBoolean("has_bundles", !bundles.isEmpty()).apply();
            return bundles;
        });
    }

    /** The client's finished bundles, newest first, from the start of the list. */
    public Single<List<OrderBundle>> loadOrderBundlesHistory() {
        return Single.fromCallable(() -> {
            List<OrderBundle> bundles = new ArrayList<>();
            for (JsonElement e : TaxophoneApi.execute(TaxophoneApi.service().getOrderBundlesHistory(TaxophoneApi.url("getOrderBundlesHistory"),
                    0, SessionManager.getInstance().getSessionId(), companyId())).getAsJsonArray("order_bundles")) {
                bundles.add(gson.fromJson(e, OrderBundle.class));
            }
            bundlesHistory = bundles;
            return bundles;
        });
    }

    /** The orders of a bundle, with their crews; the bundle becomes the selected one. */
    public Single<List<JaldaToOrder>> loadBundleDetails(long bundleId) {
        return Single.fromCallable(() -> {
            List<JaldaToOrder> orders = new ArrayList<>();
            for (JsonElement e : TaxophoneApi.execute(TaxophoneApi.service().getOrdersByBundle(TaxophoneApi.url("getOrdersByBundle"),
                    bundleId, SessionManager.getInstance().getSessionId(), companyId())).getAsJsonArray("orders")) {
                orders.add(gson.fromJson(e, JaldaToOrder.class));
            }
            selectedBundleId = bundleId;
            bundleOrders = orders;
            return orders;
        });
    }

    private JsonArray techJson() {
        SimpleDateFormat format = new SimpleDateFormat(JaldaToAccess.TIME_FORMAT, Locale.US);
        JsonArray units = new JsonArray();
        for (TechListItem item : techList) {
            JsonObject unit = new JsonObject();
            unit.addProperty("crew_group_id", item.crewType.getId());
            if (item.startTime != null) unit.addProperty("start_time", format.format(item.startTime));
            if (item.finishTime != null) unit.addProperty("finish_time", format.format(item.finishTime));
            units.add(unit);
        }
        return units;
    }

    private static String companyId() {
        Company company = SessionManager.getInstance().getCompany();
        return company != null ? String.valueOf(company.getId()) : null;
    }
}
