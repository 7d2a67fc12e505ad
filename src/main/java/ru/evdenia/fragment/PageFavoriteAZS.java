/*
 * Lists the favorites stored in the database: the beans from DatabaseManager are converted to
 * JsonNodes for a SearchResultAdapter, and an empty view shows when there are none. Tapping an
 * entry replaces this fragment with PageGasInfo for that node, keeping a back-stack entry.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import ru.evdenia.R;
import ru.evdenia.adapter.SearchResultAdapter;
import ru.evdenia.bean.FavoriteBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.manager.HttpManager;

public class PageFavoriteAZS extends Fragment implements AdapterView.OnItemClickListener {
	SearchResultAdapter mAdapter;
	public static PageFavoriteAZS getInstance() {
		return new PageFavoriteAZS();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_favorite_azs_list, container,
				false);
		mAdapter = new SearchResultAdapter();
		// Read each time the view is created, so returning to this page reflects the current
		// favorites.
		List<FavoriteBean> beans = DatabaseManager.INSTANCE.getFavoriteBean();
		mAdapter.setObjects(HttpManager.INSTANCE.convertObjectToNode(beans));
		
		((ListView)root.findViewById(R.id.fav_azs_list)).setAdapter(mAdapter);
		((ListView)root.findViewById(R.id.fav_azs_list)).setOnItemClickListener(this);
		((ListView) root.findViewById(R.id.fav_azs_list)).setEmptyView(root.findViewById(R.id.fav_azs_empty));

		return root;
	}
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// The item is the JsonNode supplied by the adapter; it is wrapped in
		// JsonNodeUtils.JsonNodeDB and passed with true to PageGasInfo.getInstance.
		JsonNode node = (JsonNode) list.getItemAtPosition(position);
		getFragmentManager()
		.beginTransaction()
		.remove(this)
		.add (
				R.id.pm_main_frame, PageGasInfo.getInstance(new JsonNodeUtils.JsonNodeDB(node),true)
		).addToBackStack(null).commit();

	}
}
