/*
 * Requests autocomplete suggestions for a search string near the current user location and
 * publishes the reply. Errors are only printed, and nothing is published then.
 */
package ru.evdenia.loader;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.manager.UserLocationManager;

public class SearchAutocompleteLoader extends FragmentLoader<JsonNode> {

    private String searchStr;

    public SearchAutocompleteLoader(String searchStr) {
        // All spaces are removed once, here, so "red square" is sent as "redsquare"; a null string
        // throws.
        this.searchStr = searchStr.replace(" ", "");
    }

    @Override
    public void runInBackground(boolean firstRun) {
        try {
            JsonNode data = HttpManager.INSTANCE.getData(UrlManager.autocomplete(searchStr, UserLocationManager.INSTANCE.getCurrentLocation()), true, false);
            publishProgress(data);
        } catch (NoNetworkException e) {
            e.printStackTrace();
        } catch (CorruptedDataException e) {
            e.printStackTrace();
        }
    }

}
