/*
 * Shows one page of crew choices in a RecyclerView built in code. refresh copies OrderManager's
 * optimal crews, sorts them for this page's FragmentType and hands them to the adapter, which
 * reports taps back through DriverActionListener. A selection through either adapter callback
 * passes the crew at that position to the Listener, while a removal drops the crew from this
 * page's list only. After release the listener is gone, so later taps do nothing.
 */
package crew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.crew.Crew;
import ordering.OrderManager;
import ru.zenrenix.taxophone.view.adapters.DriversAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView.FragmentType;
import sorting.CrewComparators;

/**
 * One page of the crews the client may choose for the order (OrderManager.getOptimalCrews): the
 * nearest, the client's favourites first, or the best rated first (featured). Taking one tells the
 * listener.
 */
public class CrewFragment extends Fragment implements DriversAdapter.DriverActionListener {

    public interface Listener {
        void onCrewSelected(Crew crew);
    }

    /**
     * Defaults to NEAREST, which sorts by the default crew order.
     */
    private FragmentType type = FragmentType.NEAREST;
    @Nullable private Listener listener;
    private final DriversAdapter adapter = new DriversAdapter();

    public static CrewFragment newInstance(FragmentType type, Listener listener) {
        CrewFragment fragment = new CrewFragment();
        fragment.type = type;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter.setListener(this);
        list.setAdapter(adapter);
        refresh();
        return list;
    }

    public int getListSize() {
        return adapter.getItemCount();
    }

    public void refresh() {
        // Every page lists all the crews, each in its own order (favourites first on a FAVORITE
        // page), so the other crews stay choosable.
        List<Crew> crews = new ArrayList<>(OrderManager.getInstance().getOptimalCrews());
        // The FAVORITE key sorts on !isFavourite, and false comes before true: with A a favourite,
        // B not and C a favourite, the page reads A and C in default order, then B. FEATURED puts
        // the highest rating first.
        Collections.sort(crews, type == FragmentType.FEATURED ? Comparator.comparingDouble(Crew::getRating).reversed()
                : type == FragmentType.FAVORITE ? Comparator.comparing((Crew crew) -> !crew.isFavourite()).thenComparing(CrewComparators.defaultOrder())
                : CrewComparators.defaultOrder());
        adapter.setItems(crews);
        adapter.notifyDataSetChanged();
    }

    public void release() {
        listener = null;
        adapter.clear();
    }

    @Override
    public void onDriverSelected(int position) {
        onDriverPicked(position);
    }

    @Override
    public void onDriverRemoved(int position) {
        // Only the adapter's list loses the crew; the next refresh rebuilds the page from
        // OrderManager, so the crew comes back if OrderManager still lists it.
        List<Crew> crews = new ArrayList<>(adapter.getItems());
        crews.remove(position);
        adapter.setItems(crews);
        adapter.notifyItemRemoved(position);
    }

    @Override
    public void onDriverPicked(int position) {
        // The position indexes the adapter's current items; a position past the end throws.
        if (listener != null) listener.onCrewSelected(adapter.getItems().get(position));
    }
}
