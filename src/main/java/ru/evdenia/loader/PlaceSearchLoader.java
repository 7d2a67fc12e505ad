/*
 * Searches for places around the current user location and publishes the server reply unchanged.
 * On a network or data error only the stack trace is printed, and no result is published.
 */
package ru.evdenia.loader;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.manager.UserLocationManager;

public class PlaceSearchLoader extends FragmentLoader<JsonNode> {

    @Override
    public void runInBackground(boolean firstRun) {
        try {
            JsonNode data = HttpManager.INSTANCE.getData(UrlManager.placeSearch(UserLocationManager.INSTANCE.getCurrentLocation()), true, false);
            publishProgress(data);
        } catch (NoNetworkException e) {
            e.printStackTrace();
        } catch (CorruptedDataException e) {
            e.printStackTrace();
        }
    }

}
