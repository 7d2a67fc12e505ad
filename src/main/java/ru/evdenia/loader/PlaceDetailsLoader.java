/*
 * Fetches the details of one place by its reference and publishes the reply. When a description is
 * given, it first replaces result.formatted_address. Network and data errors are only printed, and
 * nothing is published then.
 */
package ru.evdenia.loader;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;

public class PlaceDetailsLoader extends FragmentLoader<JsonNode> {

    private String reference;
    private String description;

    public PlaceDetailsLoader(String reference) {
        this(reference, null);
    }

    public PlaceDetailsLoader(String reference, String description) {
        this.reference = reference;
        this.description = description;
    }

    @Override
    public void runInBackground(boolean firstRun) {
        try {
            JsonNode data = HttpManager.INSTANCE.getData(UrlManager.placeDetails(reference), true, false);
            if (description != null) {
                // The address is replaced inside the nested result node, which is then put back
                // under "result" in the top-level reply.
                JsonNode result = HttpManager.INSTANCE.replaceValue(data.path("result"), "formatted_address", description);
                data = HttpManager.INSTANCE.replaceValue(data, "result", result);
            }
            publishProgress(data);
        } catch (NoNetworkException e) {
            e.printStackTrace();
        } catch (CorruptedDataException e) {
            e.printStackTrace();
        }
    }

}
