/*
 * Brand picker. It loads brands from the local database when the cached list is fresh, and
 * otherwise from the server through a background loader whose result arrives in onResultReceive.
 * The user toggles brands in a list that can be filtered by a transliterated-name search. Each
 * toggle is written back to the database. The selected list mirrors the ids of selected brands,
 * and its size decides whether the deselect-all button is enabled.
 */
package ru.evdenia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.adapter.BrendAdapter;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.utils.ToolBox;

public class PageBrend extends Fragment implements AdapterView.OnItemClickListener, FragmentLoaderManager.Callback<Message>, View.OnClickListener, TextWatcher {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is compared with the time since the
     * stored "lastBrandUpdate" preference.
     */
    static private final float timeToSynhBrand =1000*60*60*24;
	public static PageBrend getInstance() {
		return new PageBrend();
	}

	/**
	 * Returns the full brand list, not the filtered list currently shown.
	 */
	public List<BrendsBean> getBrands(){
		return brands;
	}

	private ListView brandList;
	private List<BrendsBean> brands;
	/**
	 * Holds the ids of brands whose isSelected flag is true. It is rebuilt after each load and
	 * edited on each toggle, so deselectAll is enabled exactly when it is non-empty.
	 */
	private List<String> selected;
	private BrendAdapter mAdapter;
	private FragmentLoaderManager<Message> loaderManager;
	private TextView deselectAll;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader manager lives as long as the fragment instance. The lifecycle methods below
		// forward to it so that loader results reach this fragment.
		loaderManager = new FragmentLoaderManager<Message>(this);
		selected = new ArrayList<String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_brend, container, false);
		
		mAdapter = new BrendAdapter(getActivity());

		loaderManager.onCreateView(this);
		// Starts with an empty list so that a search typed before data arrives filters nothing
		// rather than failing.
		brands = new ArrayList<BrendsBean>();
		
		deselectAll = (TextView) root.findViewById(R.id.deselect_all);
		deselectAll.setOnClickListener(this);
		
		brandList = (ListView) root.findViewById(R.id.vm_content);
		brandList.setAdapter(mAdapter);
		brandList.setOnItemClickListener(this);
		
		((EditText) root.findViewById(R.id.search_brand)).addTextChangedListener(this);

        // The cache is used only if the table is non-empty and the last update is at most one day
        // old. For example, rows saved 10 hours ago are reused, while rows saved 25 hours ago
        // trigger a network load.
        if(!ToolBox.isEmpty(DatabaseManager.INSTANCE.getList(
                BrendsBean.class))&&!(new Date().getTime()-PrefManager.INSTANCE.getFloat("lastBrandUpdate",0f)>timeToSynhBrand)) {
            brands =DatabaseManager.INSTANCE.getList(
                    BrendsBean.class);
            selected = new ArrayList<String>();
            for(BrendsBean brnd:brands){
                if(brnd.isSelected())
                    selected.add(brnd.getId());
            }
            if(selected.size()>0)
                deselectAll.setEnabled(true);
            else
                deselectAll.setEnabled(false);

            mAdapter.setData(brands);

        }else{
            // Starts BrendLoader, created in onCreateLoader; its message comes back to
            // onResultReceive.
            loaderManager.run(true,FragmentLoaderManager.Flag.CANCEL_LAST_AND_RUN);
        }        

		return root;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position refers to the adapter's current data, which may be the filtered search
		// result, so the toggled bean is the one the user saw.
		mAdapter.toggleSelected(position);
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		// Closes the keyboard opened by the search field once the user picks an item.
		imm.hideSoftInputFromWindow(deselectAll.getWindowToken(), 0);
		
		if (mAdapter.getItem(position).isSelected())
			selected.add(mAdapter.getItem(position).getId());
		else
			selected.remove(mAdapter.getItem(position).getId());

        if(selected.size()>0)
            deselectAll.setEnabled(true);
        else
            deselectAll.setEnabled(false);

		mAdapter.notifyDataSetChanged();
		
		// Only the toggled bean is saved; the others are unchanged.
		DatabaseManager.INSTANCE.createOrUpdate(mAdapter.getItem(position), BrendsBean.class);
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
	public FragmentLoader<Message> onCreateLoader(Bundle params) {
		return new BrendLoader();
	}

	@Override
	public void onResultReceive(Message data) {
		// Error codes from the exceptions only show a toast and leave the list as it was. Any
		// other what value, which the loader sends as 0, carries the parsed brand list in obj.
		switch (data.what) {
		case NoNetworkException.WHAT:
			Toast.makeText(getActivity(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
			break;
		case CorruptedDataException.WHAT:
			Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
			break;
		default:
			brands = (List<BrendsBean>) data.obj;
            selected = new ArrayList<String>();
            for(BrendsBean brnd:brands){
                if(brnd.isSelected())
                    selected.add(brnd.getId());
            }
            if(selected.size()>0)
                deselectAll.setEnabled(true);
            else
                deselectAll.setEnabled(false);

            mAdapter.setData(brands);
			
			// The list is saved before the timestamp is written, so the next onCreateView within a
			// day finds both rows and a fresh time.
			DatabaseManager.INSTANCE.createOrUpdate(brands, BrendsBean.class);

            PrefManager.INSTANCE.setFloat("lastBrandUpdate",new Date().getTime());
			break;
		}		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deselect_all:

			// Clears the flags on the full list even while a search filter is active, then saves
			// the whole list.
			for (BrendsBean bean : brands){
				bean.setSelected(false);
			}
			selected.clear();
			deselectAll.setEnabled(false);
			
			DatabaseManager.INSTANCE.createOrUpdate(brands, BrendsBean.class);
			
			mAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Fetches and parses the brand list off the main thread. On success it publishes what 0 with
	 * the list. Network and corrupted-data errors publish their WHAT codes. JSON and IO errors
	 * only print a stack trace and publish nothing.
	 */
	private class BrendLoader extends FragmentLoader<Message> {
		@Override
		public void runInBackground(boolean firstRun) {
			try {
				JsonNode data = HttpManager.INSTANCE.getData(UrlManager.brands(), false, true);
				List<BrendsBean> result = HttpManager.INSTANCE.parseArray(data, BrendsBean.class);
				publishProgress(Message.obtain(null, 0, result));

			} catch (NoNetworkException e) {
				publishProgress(Message.obtain(null, NoNetworkException.WHAT));
				e.printStackTrace();
			} catch (CorruptedDataException e) {
				publishProgress(Message.obtain(null, CorruptedDataException.WHAT));
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    public void afterTextChanged(Editable s) {
        // The brand name is transliterated, and both it and the query are uppercased in the
        // default locale, then matched as a substring. For example, the query "oil" matches a name
        // that transliterates to "Lukoil". An empty query restores the full list.
        if(s.length()>0) {
            List<BrendsBean> findBrands=new ArrayList<BrendsBean>();
            for(BrendsBean brendsBean:brands){
                if(Transliterator.INSTANCE.transliterate(brendsBean.getName()).toUpperCase(Locale.getDefault())
                        .contains(s.toString().toUpperCase(Locale.getDefault())))
                findBrands.add(brendsBean);
            }
            mAdapter.setData(findBrands);
        }else {
            mAdapter.setData(brands);
        }
    }

    /**
     * Only afterTextChanged reacts to input.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
