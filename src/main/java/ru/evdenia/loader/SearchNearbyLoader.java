/*
 * Finds stations of the chosen search types around the current user location. It tries wider areas
 * in turn until one returns a station, then publishes that reply. An undefined location publishes
 * a JSON null node instead, and errors are only printed.
 */
package ru.evdenia.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragment.PageFilterAZS;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.manager.UserLocationManager;
import ru.evdenia.utils.ToolBox;

public class SearchNearbyLoader extends FragmentLoader<JsonNode> {

    /**
     * Distances passed to ToolBox.boundsWithCenterAndLatLngDistance, tried from smallest to
     * largest; each one doubles the one before.
     */
    private int[] DISTS = new int[] { 5000, 10000, 20000, 40000 };

    /**
     * Each value is an index into PageFilterAZS.SearchType.values(); a value out of range throws.
     */
    private long[] searchTypeOrdinals;

    public SearchNearbyLoader(long[] searchTypeOrdinals) {
        this.searchTypeOrdinals = searchTypeOrdinals;
    }

    @Override
    public void runInBackground(boolean firstRun) {
        try {
            LatLng center = UserLocationManager.INSTANCE.getCurrentLocation();
            // The check compares references, so only the UNDEFINED instance itself counts as no
            // location.
            if (center != UserLocationManager.UNDEFINED) {
                List<PageFilterAZS.SearchType> types = new ArrayList<PageFilterAZS.SearchType>();
                for (int i = 0; i < searchTypeOrdinals.length; i++) {
                    types.add(PageFilterAZS.SearchType.values()[(int) searchTypeOrdinals[i]]);
                }

                // Widen the search radius until some stations are found
                for (int i = 0; i < DISTS.length; i++) {
                    String url = UrlManager.azsNearby(PageFilterAZS.SearchType.getAddUrl(types), ToolBox.boundsWithCenterAndLatLngDistance(center, DISTS[i]));
                    JsonNode data = HttpManager.INSTANCE.getData(url, false, true);
                    // The first non-empty reply wins; if all four are empty, nothing is published.
                    if (data.size() > 0) {
                        publishProgress(data);
                        break;
                    }
                }
            } else {
                publishProgress(JsonNodeFactory.instance.nullNode());
            }
        } catch (NoNetworkException e) {
            e.printStackTrace();
        } catch (CorruptedDataException e) {
            e.printStackTrace();
        }
    }

}
