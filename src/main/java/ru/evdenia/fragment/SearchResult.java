/*
 * Drives a place search screen made of a grid of checkable categories, a result list and a saved
 * history of picked places. Typed text reaches afterTextChanged, which either shows the history in
 * the list or calls searchAction. The grid's apply button also calls searchAction, passing the
 * checked ordinals. searchAction hands params to the FragmentLoaderManager, onCreateLoader picks a
 * loader from them, and the JSON that comes back lands in onResultReceive. Picking a text hit
 * saves it to a SharedPreferences history and loads its details by reference, which then go to
 * MainActivity or to a PageSelectMapPoint screen. lastType decides which mode searches and list
 * clicks follow.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.CacheAdapter;
import ru.evdenia.adapter.SearchResultAdapter;
import ru.evdenia.adapter.SearchResultGridAdapter;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.PlaceDetailsLoader;
import ru.evdenia.loader.SearchAutocompleteLoader;
import ru.evdenia.loader.SearchNearbyLoader;

/**
 * Serves as the callback of its own FragmentLoaderManager, as the click listener for both the grid
 * and the list, and as a text watcher. The fragment passes itself to the manager in onCreate,
 * onCreateView and onResume.
 */
public class SearchResult extends Fragment
        implements FragmentLoaderManager.Callback<JsonNode>, AdapterView.OnItemClickListener, TextWatcher,
        View.OnClickListener {

    /**
     * Argument key. When true, a details result goes to MainActivity and the back stack is popped
     * instead of a map screen being opened, and showGrid leaves the views as they are.
     */
    public static final String KEY_ONLY_ADDRESS = "onlyAddress";

    /**
     * Params key whose presence makes onCreateLoader build a PlaceDetailsLoader. Its value is the
     * reference string of the clicked hit.
     */
    private static final String LOAD_ADDITIONAL_LATLNG = "latlng";
    private static final String SEARCH_TEXT = "searchText";
    private static final String SEARCH_TYPES = "searchTypes";

    private SearchResultAdapter listAdapter;

    private FragmentLoaderManager<JsonNode> loaderManager;

    private boolean onlyAddress;
    /**
     * SearchType ordinal of the mode in progress: USER means typed text, and any other value is a
     * category search from the grid. Only an empty text in searchAction resets it to USER.
     */
    private long lastType = PageFilterAZS.SearchType.USER.ordinal();

    private GridView grid;
    private ListView list;
    private TextView tvTitle;

    /**
     * Last list response. When a category hit is clicked, it is passed whole to PageSelectMapPoint
     * together with that hit's id.
     */
    private JsonNode data;
    /**
     * History labels and their place references, read from preferences once in onCreate. Entry i
     * of one list pairs with entry i of the other only while each stored slot has both values or
     * neither.
     */
    private ArrayList<String> alCache,alReference;
    private CacheAdapter cacheAdapter;

    /**
     * Stores the flag in the argument bundle, which onCreate reads back; use this factory so
     * getArguments is not null there.
     */
    public static SearchResult getInstance(boolean onlyAddress) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_ONLY_ADDRESS, onlyAddress);
        SearchResult fragment = new SearchResult();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlyAddress = getArguments().getBoolean(KEY_ONLY_ADDRESS);
        listAdapter = new SearchResultAdapter();
        loaderManager = new FragmentLoaderManager<>(this);
        alCache = new ArrayList<String>();
        alReference = new ArrayList<String>();
        // Must run before the CacheAdapter is built so the adapter gets the filled list. It calls
        // getActivity, which is available once onCreate runs.
        restoreSearchHistory();
        cacheAdapter = new CacheAdapter(getActivity(),alCache);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_search_result, container, false);
        loaderManager.onCreateView(this);
        ((RelativeLayout) root.findViewById(R.id.page_search_result_brend_layout)).setOnClickListener(this);
        grid = (GridView) root.findViewById(R.id.psr_grid);
        grid.setAdapter(new SearchResultGridAdapter(getActivity()));
        grid.setOnItemClickListener(this);
        root.findViewById(R.id.psr_apply).setOnClickListener(this);
        list = (ListView) root.findViewById(R.id.psr_list);
        list.setOnItemClickListener(this);
        list.setAdapter(listAdapter);
        tvTitle = (TextView) root.findViewById(R.id.textViewTitle);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loaderManager.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        loaderManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderManager.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // grid and list are valid only between onCreateView and this point, and showGrid, showList
        // and onClick dereference them.
        list = null;
        grid = null;
        super.onDestroyView();
    }

    private void showGrid() {
        // Clears the hits in every case, so the list is emptied even when onlyAddress leaves it on
        // screen.
        listAdapter.setObjects(null);
        if(!onlyAddress){
            grid.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    private void showList() {
        grid.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Needs at least one ordinal, because searchTypeOrdinal[0] is read even for empty text.
     * Example: after apply with category ordinals {2, 5}, neither being USER, lastType moves from
     * USER to 2, the list shows and a load runs with both types. A later typed search with USER
     * only shows the list and loads nothing until an empty text resets lastType.
     */
    public void searchAction(String searchText, long... searchTypeOrdinal) {
        if (searchText.length() == 0) {
            lastType = PageFilterAZS.SearchType.USER.ordinal();
            showGrid();
        } else {
            if (lastType == PageFilterAZS.SearchType.USER.ordinal()) {
                lastType = searchTypeOrdinal[0];
            }
            showList();
        }
        // Only a request whose first type matches lastType, with non-empty text, reaches the
        // loader.
        if (lastType != searchTypeOrdinal[0] || searchText.length() == 0) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(SEARCH_TEXT, searchText);
        params.putLongArray(SEARCH_TYPES, searchTypeOrdinal);
        // SEARCH_TEXT and SEARCH_TYPES are read back in onCreateLoader.
        loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, params);
    }

    @Override
    public void onResultReceive(JsonNode node) {
        // A node with a result field is treated as place details; any other node is a list of hits
        // for the adapter.
        if (node.has("result")) {
            JsonNode result = node.path("result");
            if (onlyAddress) {
                ((MainActivity) getActivity()).setSearchAddressResult(result);
                // Leaves this screen and returns to whatever put it on the back stack.
                getFragmentManager().popBackStack();
            } else {
                // Replaces this fragment with a map screen for the single place, passing an empty
                // id. addToBackStack lets back undo both the remove and the add.
                getFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, PageSelectMapPoint.getInstance(result, ""))
                        .addToBackStack(null)
                        .commit();
            }
        } else {
            listAdapter.setObjects(node);
            // Kept for category clicks in onItemClick.
            data = node;
        }
    }

    @Override
    public FragmentLoader<JsonNode> onCreateLoader(Bundle params) {
        FragmentLoader loader;
        if (params.containsKey(LOAD_ADDITIONAL_LATLNG)) {
            loader = new PlaceDetailsLoader(params.getString(LOAD_ADDITIONAL_LATLNG));
        } else {
            long[] indexes = params.getLongArray(SEARCH_TYPES);
            // Only the first ordinal picks the loader. USER means autocomplete on the text, and
            // anything else means a nearby search with the whole array, so the label text built in
            // onClick is not used by the loader.
            loader = indexes[0] == PageFilterAZS.SearchType.USER.ordinal()
                    ? new SearchAutocompleteLoader(params.getString(SEARCH_TEXT))
                    : new SearchNearbyLoader(indexes);
        }
        return loader;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the grid do nothing here; its checked items are read when psr_apply is
        // clicked.
        if (!(parent instanceof GridView)) {
            if (lastType == PageFilterAZS.SearchType.USER.ordinal()) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
                // The chosen hit is saved to history before its details are requested by
                // reference. While the list shows the history, the position indexes alCache and
                // alReference, not the last search's hits.
                boolean isCache = parent.getAdapter() == cacheAdapter;
                String reference = isCache ? alReference.get(position) : listAdapter.getItem(position).path("reference").asText();
                saveToSearchHistory(isCache ? alCache.get(position) : listAdapter.getItem(position).path("description").asText(), reference);
                Bundle args = new Bundle();
                args.putString(LOAD_ADDITIONAL_LATLNG, reference);
                loaderManager.run(true,
                        FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);
            } else {
                // Category mode: opens the map screen with the whole last response and the id of
                // the clicked hit.
                getFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, PageSelectMapPoint.getInstance(data, listAdapter.getItem(position).path("id").asText()))
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text swaps the list to the saved history without calling searchAction, so lastType
        // and the view visibilities stay as they were.
        if (s.toString().length() == 0) {
            list.setAdapter(cacheAdapter);


        } else {
            list.setAdapter(listAdapter);
            // Typed text always searches as USER; searchAction drops it while lastType holds a
            // category.
            searchAction(s.toString(), PageFilterAZS.SearchType.USER.ordinal());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Adds PageBrend on top without removing this fragment, unlike the transitions to the
            // map screen.
            case R.id.page_search_result_brend_layout:
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.pm_main_frame, PageBrend.getInstance())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.psr_apply:
                // Grid item ids are used as SearchType ordinals. With none checked there is
                // nothing to search for.
                final long[] indexes = grid.getCheckedItemIds();
                if (indexes.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                // For checked types labelled A and B the builder ends as "A, B, ", and the delete
                // below trims the last two characters to leave "A, B".
                for (long index : indexes) {
                    sb.append(getString(PageFilterAZS.SearchType.values()[(int) index].getTextId()))
                            .append(", ");
                }
                sb.delete(sb.length() - 2, sb.length());
                // The whole checked array is passed, so its first element sets lastType and the
                // nearby loader receives every checked type.
                searchAction(sb.toString(), indexes);
                break;
            default:
        }
    }
    /**
     * Reads slots 1 to 10 in order, newest first, skipping blank ones; labels and references are
     * filtered separately. Runs only from onCreate, so entries saved later appear in the list only
     * after the fragment is created again.
     */
    private void restoreSearchHistory()
    {
            SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
            if(!settings.getString("CACHE1","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE1","")); }
            if(!settings.getString("CACHE2","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE2","")); }
            if(!settings.getString("CACHE3","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE3","")); }
            if(!settings.getString("CACHE4","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE4","")); }
            if(!settings.getString("CACHE5","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE5","")); }
            if(!settings.getString("CACHE6","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE6","")); }
            if(!settings.getString("CACHE7","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE7","")); }
            if(!settings.getString("CACHE8","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE8","")); }
            if(!settings.getString("CACHE9","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE9","")); }
            if(!settings.getString("CACHE10","").equalsIgnoreCase(""))  {  alCache.add(settings.getString("CACHE10",""));}
            if(!settings.getString("REF1","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF1","")); }
            if(!settings.getString("REF2","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF2","")); }
            if(!settings.getString("REF3","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF3","")); }
            if(!settings.getString("REF4","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF4","")); }
            if(!settings.getString("REF5","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF5","")); }
            if(!settings.getString("REF6","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF6","")); }
            if(!settings.getString("REF7","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF7","")); }
            if(!settings.getString("REF8","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF8","")); }
            if(!settings.getString("REF9","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF9","")); }
            if(!settings.getString("REF10","").equalsIgnoreCase(""))  {  alReference.add(settings.getString("REF10",""));}

    }

    /**
     * Pushes a label and its reference onto the front of a ten-slot history and drops slot 10;
     * duplicates are kept. Each getString reads the stored values, not the editor's pending ones,
     * so the shifts could run in any order. Example: with CACHE1=A and CACHE2=B, saving C leaves
     * C, A, B in slots 1 to 3. alCache and alReference in memory are not changed.
     */
    public void saveToSearchHistory(String newcache, String newref)
    {
            SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("CACHE10",settings.getString("CACHE9",""));
            editor.putString("CACHE9",settings.getString("CACHE8",""));
            editor.putString("CACHE8",settings.getString("CACHE7",""));
            editor.putString("CACHE7",settings.getString("CACHE6",""));
            editor.putString("CACHE6",settings.getString("CACHE5",""));
            editor.putString("CACHE5",settings.getString("CACHE4",""));
            editor.putString("CACHE4",settings.getString("CACHE3",""));
            editor.putString("CACHE3",settings.getString("CACHE2",""));
            editor.putString("CACHE2",settings.getString("CACHE1",""));
            editor.putString("CACHE1",newcache);
            editor.putString("REF10",settings.getString("REF9",""));
            editor.putString("REF9",settings.getString("REF8",""));
            editor.putString("REF8",settings.getString("REF7",""));
            editor.putString("REF7",settings.getString("REF6",""));
            editor.putString("REF6",settings.getString("REF5",""));
            editor.putString("REF5",settings.getString("REF4",""));
            editor.putString("REF4",settings.getString("REF3",""));
            editor.putString("REF3",settings.getString("REF2",""));
            editor.putString("REF2",settings.getString("REF1",""));
            editor.putString("REF1",newref);
            // commit writes to storage synchronously before returning.
            editor.commit();
    }
}
