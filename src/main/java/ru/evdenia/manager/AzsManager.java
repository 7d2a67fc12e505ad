/*
 * Loads fuel stations around the map center and reports them to one listener. mapMove ignores
 * moves less than 5 km from the last loaded center. Any other move is debounced: its center is
 * saved and handlerTask is rescheduled 1.5 s later on the main thread. handlerTask cancels the
 * previous Loader and starts a new one on a three-thread pool. The Loader fetches stations inside
 * bounds around the center, using a URL that carries the user's card and filters, stores them in
 * the database and hands the node and bounds to the listener. monitor guards the centers and the
 * loader.
 */
package ru.evdenia.manager;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.evdenia.bean.AZSBean;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragment.PageFilterAZS;
import ru.evdenia.utils.ToolBox;

public enum AzsManager {
    INSTANCE;

    /**
     * Minimum move, in metres, before a new load is scheduled.
     */
    private static final long          DELTA_DIST_M       = 5 * 1000;
    private static final long          DELAY_MS           = 1500;
    /**
     * One-element output array for Location.distanceBetween, shared by every mapMove call.
     */
    private static final float[]        computeDist        = new float[1];

    public Loader                       loader;

    /**
     * Center of the last started load. The value (0,0) means nothing is loaded; clear and a failed
     * load reset it to that.
     */
    private LatLng lastCenterUpdate     = new LatLng(0, 0);
    /**
     * Pending center written by mapMove and read by handlerTask.
     */
    private LatLng lastTaskCenterUpdate = new LatLng(0, 0);

    /**
     * Main-looper handler, so handlerTask and the AsyncTask start run on the main thread.
     */
    private Handler handler                 = new Handler(Looper.getMainLooper());
    private ExecutorService executor        = Executors.newFixedThreadPool(3);
    private Object monitor                  = new Object();

    private PageFilterAZS.SearchType[] typesForAnonymUser = new PageFilterAZS.SearchType[4];

    /**
     * Copies the pending center into lastCenterUpdate before loading, so later moves are measured
     * from it. cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
     * onPostExecute, so its result never reaches the listener.
     */
    private Runnable handlerTask = new Runnable() {
        @Override
        public void run() {
            synchronized(monitor) {
                lastCenterUpdate =  new LatLng(lastTaskCenterUpdate.latitude, lastTaskCenterUpdate.longitude);
                if(loader != null) {
                    loader.cancel(false);
                }
                loader = new Loader(lastCenterUpdate);
                loader.executeOnExecutor(executor);
            }
        }
    };

    /**
     * Builds the query part. "card=<login>&" is added for FUEL_AUTHORIZED and LNR_AUTHORIZED
     * users, then the filter part when filterState is on. selectedFilters holds comma-separated
     * SearchType names: "A95,DIESEL" gives [A95, DIESEL] and "" gives an empty list. An unknown
     * name makes valueOf throw.
     */
    private static String getUrlStringFromuser() {
        StringBuilder sb = new StringBuilder();
        User user = DatabaseManager.INSTANCE.getUser();
        User.AuthType type = user.getType();
        if ( type == User.AuthType.FUEL_AUTHORIZED || type == User.AuthType.LNR_AUTHORIZED ) {
            sb.append("card=").append(user.getLogin()).append("&");
        }
        if(PrefManager.INSTANCE.getBool("filterState", false)) {
            ArrayList<PageFilterAZS.SearchType> filters = new ArrayList<>();
            String[] ids = PrefManager.INSTANCE.getString("selectedFilters","").split(",");
            if(ids != null) {
                for(int i = 0; i < ids.length; i++) {
                    if(ids[i].length()>0)
                        filters.add(PageFilterAZS.SearchType.valueOf(ids[i]));
                }
            }
            sb.append(PageFilterAZS.SearchType.getAddUrl(filters));
        }
        return sb.toString();
    }

    private OnMapItemUpdateListener onMapItemUpdateListener;

    public void setOnMapItemUpdateListener(OnMapItemUpdateListener listener) {
        this.onMapItemUpdateListener = listener;
    }

    /**
     * The slot is DIESEL 3, A98 2, A95 1, and 0 for any other type. Checking stores the type and
     * unchecking clears the slot.
     */
    public void setTypeForAnonymUser(PageFilterAZS.SearchType type, boolean checked) {
        int index = 0;
        if(type == PageFilterAZS.SearchType.DIESEL) {
            index = 3;
        } else if(type == PageFilterAZS.SearchType.A98) {
            index = 2;
        } else if(type == PageFilterAZS.SearchType.A95) {
            index = 1;
        }
        if(checked) {
            typesForAnonymUser[index] = type;
        } else {
            typesForAnonymUser[index] = null;
        }
    }

    public void mapMove(LatLng center) {
        Location.distanceBetween(lastCenterUpdate.latitude, lastCenterUpdate.longitude, center.latitude, center.longitude, computeDist);
        // too close to the previous position, no update
        if (computeDist[0] < DELTA_DIST_M) {
            return;
        }

        synchronized(monitor) {
            // Each move past the threshold replaces the pending center and restarts the delay, so
            // moves at 0 s and 1 s give one load at 2.5 s for the second center.
            lastTaskCenterUpdate = new LatLng(center.latitude, center.longitude);
            handler.removeCallbacks(handlerTask);
            handler.postDelayed(handlerTask, DELAY_MS);
        }
    }

    /**
     * Drops any pending task and resets both centers so the next move loads again. The current
     * loader is cancelled but left in the field.
     */
    public void clear() {
        synchronized(monitor) {
            handler.removeCallbacks(handlerTask);
            lastCenterUpdate = new LatLng(0, 0);
            lastTaskCenterUpdate = new LatLng(0, 0);
            if(loader != null) {
                loader.cancel(false);
            }
        }
    }

    public interface OnMapItemUpdateListener {
        public void onMapItemUpdate(JsonNode node, LatLngBounds bounds);
    }

    public class Loader extends AsyncTask<Void, Void, JsonNode> {

        private LatLngBounds    bounds;
        private LatLng          center;

        public Loader(LatLng center) {
            super();
            this.center = new LatLng(center.latitude, center.longitude);
        }

        @Override
        protected JsonNode doInBackground(Void... par) {
            // The bounds are kept in the field so onPostExecute can pass them to the listener.
            bounds = ToolBox.boundsWithCenterAndLatLngDistance(center, 10 * 1000);
            String url =  UrlManager.azsBounds(AzsManager.getUrlStringFromuser(), bounds);
            try {
                // Once the fetch succeeds, the node is returned even if parsing or storing the
                // stations fails, and those errors are only printed. A fetch failure returns null.
                JsonNode node = HttpManager.INSTANCE.getData(url, false, true);
                try {
                    List<AZSBean> fuels = HttpManager.INSTANCE.parseArray(node, AZSBean.class);
                    DatabaseManager.INSTANCE.createOrUpdate(fuels, AZSBean.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (NoNetworkException e) {
                    e.printStackTrace();
                } catch (CorruptedDataException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return node;
            } catch (NoNetworkException e) {
                e.printStackTrace();
            } catch (CorruptedDataException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JsonNode result) {
            // Runs on the main thread. The listener may be unset, and then the result is dropped.
            // A failed load forgets the loaded center, so the next move loads this area again.
            if (result == null) {
                synchronized(monitor) {
                    lastCenterUpdate = new LatLng(0, 0);
                }
            }
            if (result != null && onMapItemUpdateListener != null) {
                onMapItemUpdateListener.onMapItemUpdate(result, bounds);
            }
        }
    }

    public interface ScreenMarkersVisibilityChecker {
        public void screenMarkersVisibilityCheck();
    }
}
