/*
 * Lists stations received as a JSON string under the "azs" argument, the key written by the apply
 * button of PageFilterAZS. onCreateView parses the string into a tree and hands it to
 * SearchResultAdapter. A tap opens PageSelectMapPoint with the whole tree and the "id" of the
 * tapped item.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import ru.evdenia.R;
import ru.evdenia.adapter.SearchResultAdapter;

public class PageListFindedAZS extends Fragment implements AdapterView.OnItemClickListener {
    private SearchResultAdapter listAdapter;
    /**
     * Parsed tree; it stays null if the "azs" key is absent or parsing fails, and onItemClick
     * passes it on as is.
     */
    private JsonNode data;

    public static PageListFindedAZS getInstance() {
        return new PageListFindedAZS();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapter = new SearchResultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_list_finded_azs, container, false);
        ListView list = (ListView) root.findViewById(R.id.psr_list);
        // getArguments() must be non-null here; getInstance sets none, so the caller has to call
        // setArguments before the fragment is shown.
        if (getArguments().containsKey("azs")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                String azs = getArguments().getString("azs");
                data = mapper.readTree(azs);
                listAdapter.setObjects(data);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        list.setOnItemClickListener(this);
        list.setAdapter(listAdapter);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The map page replaces this list in the main container, and Back returns to the list.
        getFragmentManager().beginTransaction().remove(this)
                .add(R.id.pm_main_frame, PageSelectMapPoint.getInstance(data, listAdapter.getItem(position).path("id").asText()))
                .addToBackStack(null)
                .commit();
    }

}
