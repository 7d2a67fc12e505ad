/*
 * Lets the user look up an address: while the search field is empty the list shows stored history,
 * and each non-empty edit starts an autocomplete load whose suggestions replace that list. Tapping
 * an entry either loads its place details, which go to MainActivity before the page closes, or,
 * once a non-user search type has been locked in by searchAction, opens PageSelectMapPoint over
 * the last suggestion data. History is kept twice: in the parallel lists alCache and alReference,
 * and in ten CACHEn/REFn preference slots, newest first. saveToSearchHistory, moveItemToTop and
 * restoreSearchHistory keep both copies in the same order, and the lifecycle callbacks drive the
 * loader manager.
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
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;
import ru.evdenia.adapter.CacheAdapter;
import ru.evdenia.adapter.SearchResultAdapter;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.PlaceDetailsLoader;
import ru.evdenia.loader.SearchAutocompleteLoader;

/**
 * Окно поиска адреса.
 * 
 */
public class PageSearchAdress extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		FragmentLoaderManager.Callback<JsonNode>, TextWatcher, CacheAdapter.onClearHistoryClickListener {
	/**
	 * Bundle key for a place reference; if loader params contain it, onCreateLoader builds a
	 * details loader instead of an autocomplete one.
	 */
	private static final String LOAD_ADDITIONAL_LATLNG = "latlng";
	private static final String SEARCH_TEXT = "searchText";
	private static final String SEARCH_TYPES = "searchTypes";

	public static PageSearchAdress newInstance() {
		return new PageSearchAdress();
	}

	private FragmentLoaderManager<JsonNode> loaderManager;
	private ListView list;
	private CacheAdapter cacheAdapter;
	private SearchResultAdapter listAdapter;
	/**
	 * Last suggestion response, kept so that a tap in non-user mode can hand the whole set to
	 * PageSelectMapPoint.
	 */
	private JsonNode data;
	private ArrayList<String> alCache;
	private ArrayList<String> alReference;

	/**
	 * Search type that the first non-empty query locked onto. While it is still USER, searchAction
	 * adopts the type of the next non-empty call, and onItemClick uses it to choose between
	 * loading place details and opening the map page.
	 */
	private long lastType = PageFilterAZS.SearchType.USER.ordinal();
	/**
	 * True while the history list is shown; it tells onItemClick whether a position indexes
	 * alCache/alReference or the suggestion adapter.
	 */
	private boolean isCache = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listAdapter = new SearchResultAdapter();
		alCache = new ArrayList<String>();
		alReference = new ArrayList<String>();
		// History is read before cacheAdapter is built, so the adapter starts with the stored
		// entries.
		restoreSearchHistory();
		cacheAdapter = new CacheAdapter(getActivity(), alCache, true);
		loaderManager = new FragmentLoaderManager<JsonNode>(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_search_adress, container, false);

		list = (ListView) root.findViewById(R.id.psr_list);
		list.setOnItemClickListener(this);
		// The history list is shown first because the search field starts empty.
		list.setAdapter(cacheAdapter);

		loaderManager.onCreateView(this);

		((EditText) root.findViewById(R.id.search_edit)).addTextChangedListener(this);
		root.findViewById(R.id.cancel_btn).setOnClickListener(this);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		loaderManager.onResume(this);
		// The clear-history listener is attached here and detached in onPause, which limits those
		// callbacks to the resumed state.
		cacheAdapter.setOnClearHistoryClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		loaderManager.onPause();
		cacheAdapter.setOnClearHistoryClickListener(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		loaderManager.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Drops the view reference; onCreateView finds the list again when the view is recreated.
		list = null;
		super.onDestroyView();
	}

	@Override
	public void onResultReceive(JsonNode data) {
		// A response with a "result" field is taken as the details of a picked place: it goes to
		// MainActivity and this page is popped off the back stack. Any other response is a
		// suggestion list that fills listAdapter and is stored in data.
		if (data.has("result")) {
			JsonNode result = data.path("result");
			((MainActivity) getActivity()).setSearchAddressResult(result);
			getFragmentManager().popBackStack();
		} else {
			listAdapter.setObjects(data);
			this.data = data;
		}
	}

	/**
	 * Запускает поиск только для типа, выбранного первым непустым запросом.
	 */
	public void searchAction(String text, long... searchTypeOrdinal) {
		// At least one ordinal is needed, since searchTypeOrdinal[0] is read. Example: with
		// lastType USER, searchAction("ab", T) for another type T sets lastType to T and loads. A
		// later call with USER then matches nothing and loads nothing, and empty text never
		// changes lastType or loads.
		if (text.length() != 0) {
			if (lastType == PageFilterAZS.SearchType.USER.ordinal())
				lastType = searchTypeOrdinal[0];
		}
		if (lastType == searchTypeOrdinal[0] && text.length() != 0) {
			Bundle params = new Bundle();
			params.putString(SEARCH_TEXT, text);
			params.putLongArray(SEARCH_TYPES, searchTypeOrdinal);
			loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, params);
		}
	}

	@Override
	public FragmentLoader<JsonNode> onCreateLoader(Bundle params) {
		// Item taps put the reference under LOAD_ADDITIONAL_LATLNG along with a description, while
		// text searches put only SEARCH_TEXT and SEARCH_TYPES, so this key decides which loader is
		// built.
		if (params.containsKey(LOAD_ADDITIONAL_LATLNG))
			return new PlaceDetailsLoader(params.getString(LOAD_ADDITIONAL_LATLNG), params.getString("description",
					null));
		else
			return new SearchAutocompleteLoader(params.getString(SEARCH_TEXT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// In USER mode a tap fetches place details, whose reply is handled by onResultReceive;
		// otherwise the map page is opened.
		if (lastType == PageFilterAZS.SearchType.USER.ordinal()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);

			// Only a tapped search result is recorded, on the UI thread, since alCache is the history
			// adapter's data. A description already in history is moved to the top instead of being
			// saved twice; a new one is put on top of the lists as well as in the preferences.
			if (isCache == false) {
				String description = listAdapter.getItem(position).path("description").asText();
				if (alCache.contains(description) == false) {
					String reference = listAdapter.getItem(position).path("reference").asText();
					saveToSearchHistory(description, reference);
					alCache.add(0, description);
					alReference.add(0, reference);
				} else {
					int curIndex = alCache.indexOf(description);
					moveItemToTop(curIndex);
				}
			}
			// Args are taken from the tapped row itself, so the history reordering above does not
			// change which place is loaded.
			Bundle args = new Bundle();

			if (isCache) {
				// In history mode the position indexes both parallel lists, so alReference must
				// hold the reference for the same description at that index.
				args.putString(LOAD_ADDITIONAL_LATLNG, alReference.get(position));
				args.putString("description", alCache.get(position));
			} else {
				args.putString(LOAD_ADDITIONAL_LATLNG, listAdapter.getItem(position).path("reference").asText());
				args.putString("description", listAdapter.getItem(position).path("description").asText());
			}

			loaderManager.run(true, FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN, args);
		} else {
			// This page is removed and the map page is added on the back stack, so going back
			// reverses the swap and shows this page again.
			getFragmentManager().beginTransaction().remove(this)
					.add(R.id.pm_main_frame, PageSelectMapPoint.getInstance(data, listAdapter.getItem(position).path("id").asText())).addToBackStack(null).commit();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// An empty field swaps back to the history list without loading; any other text switches
		// to suggestions and searches with the USER type.
		if (s.toString().length() == 0) {
			list.setAdapter(cacheAdapter);
			isCache = true;
		} else {
			isCache = false;
			list.setAdapter(listAdapter);
			searchAction(s.toString(), PageFilterAZS.SearchType.USER.ordinal());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Получение истории поиска
	 */
	private void restoreSearchHistory() {
		// Slots are read from 1 to 10, newest first, and a slot holding an empty string is
		// skipped.
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);

		if (settings.getString("CACHE1", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE1", ""));
		if (settings.getString("CACHE2", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE2", ""));
		if (settings.getString("CACHE3", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE3", ""));
		if (settings.getString("CACHE4", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE4", ""));
		if (settings.getString("CACHE5", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE5", ""));
		if (settings.getString("CACHE6", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE6", ""));
		if (settings.getString("CACHE7", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE7", ""));
		if (settings.getString("CACHE8", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE8", ""));
		if (settings.getString("CACHE9", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE9", ""));
		if (settings.getString("CACHE10", "").equalsIgnoreCase("") == false)
			alCache.add(settings.getString("CACHE10", ""));

		if (settings.getString("REF1", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF1", ""));
		if (settings.getString("REF2", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF2", ""));
		if (settings.getString("REF3", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF3", ""));
		if (settings.getString("REF4", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF4", ""));
		if (settings.getString("REF5", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF5", ""));
		if (settings.getString("REF6", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF6", ""));
		if (settings.getString("REF7", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF7", ""));
		if (settings.getString("REF8", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF8", ""));
		if (settings.getString("REF9", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF9", ""));
		if (settings.getString("REF10", "").equalsIgnoreCase("") == false)
			alReference.add(settings.getString("REF10", ""));

	}

	/**
	 * Запись истории поиска
	 */
	public void saveToSearchHistory(String newcache, String newref) {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Each slot takes the value of the one above it, working from 10 down, and the old slot 10
		// is dropped. Values are read from settings rather than the pending editor, so every shift
		// uses the stored values: with CACHE1="A" and CACHE2="B", saving "C" gives C, A, B.
		editor.putString("CACHE10", settings.getString("CACHE9", ""));
		editor.putString("CACHE9", settings.getString("CACHE8", ""));
		editor.putString("CACHE8", settings.getString("CACHE7", ""));
		editor.putString("CACHE7", settings.getString("CACHE6", ""));
		editor.putString("CACHE6", settings.getString("CACHE5", ""));
		editor.putString("CACHE5", settings.getString("CACHE4", ""));
		editor.putString("CACHE4", settings.getString("CACHE3", ""));
		editor.putString("CACHE3", settings.getString("CACHE2", ""));
		editor.putString("CACHE2", settings.getString("CACHE1", ""));
		editor.putString("CACHE1", newcache);

		// References shift in the same way, so REFn stays paired with CACHEn.
		editor.putString("REF10", settings.getString("REF9", ""));
		editor.putString("REF9", settings.getString("REF8", ""));
		editor.putString("REF8", settings.getString("REF7", ""));
		editor.putString("REF7", settings.getString("REF6", ""));
		editor.putString("REF6", settings.getString("REF5", ""));
		editor.putString("REF5", settings.getString("REF4", ""));
		editor.putString("REF4", settings.getString("REF3", ""));
		editor.putString("REF3", settings.getString("REF2", ""));
		editor.putString("REF2", settings.getString("REF1", ""));
		editor.putString("REF1", newref);

		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * поднимает искомое значение на первое место в списке
	 * 
	 * @param curIndex номер значения
	 */
	public void moveItemToTop(int curIndex) {
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Index 0 is already on top, so only a later entry is moved; both lists move together to
		// stay parallel.
		if (curIndex > 0) {
			String cacheTemp = alCache.get(curIndex);
			alCache.remove(curIndex);
			alCache.add(0, cacheTemp);

			String refTemp = alReference.get(curIndex);
			alReference.remove(curIndex);
			alReference.add(0, refTemp);
		}
		// Slots 1 to size are all rewritten from the lists in order: [A, B, C] with curIndex 2
		// becomes [C, A, B], stored as CACHE1=C, CACHE2=A, CACHE3=B.
		for (int i = 0; i < alCache.size(); i++) {
			editor.putString("CACHE" + (i + 1), alCache.get(i));
			editor.putString("REF" + (i + 1), alReference.get(i));
		}
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		// Hiding the keyboard is wrapped so that a failure, such as having no focused view, is
		// only logged and the back navigation below still runs.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && imm.isAcceptingText()) { // verify if the soft
														// keyboard is open
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		getActivity().onBackPressed();
	}

	@Override
	public void onClearHistoryClick() {
		// Both lists are emptied and reloaded from the preferences, so they end up matching
		// whatever the CACHE/REF slots hold now. Then cacheAdapter, which was created with
		// alCache, is told to redraw.
		alCache.clear();
		alReference.clear();
		restoreSearchHistory();
		cacheAdapter.notifyDataSetChanged();
	}
}
