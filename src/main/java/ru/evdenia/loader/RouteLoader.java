/*
 * Requests directions between two points and publishes the reply unchanged. Network errors, data
 * errors and a NullPointerException raised during the request are only printed, and nothing is
 * published then.
 */
package ru.evdenia.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;

public class RouteLoader extends FragmentLoader<JsonNode> {

    private LatLng from;
    private LatLng to;

    public RouteLoader(LatLng from, LatLng to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public void runInBackground(boolean firstRun) {
        try {
            JsonNode route = HttpManager.INSTANCE.getData(UrlManager.directions(from, to), true, false);
            publishProgress(route);
        } catch (NoNetworkException e) {
            e.printStackTrace();
        } catch (CorruptedDataException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
