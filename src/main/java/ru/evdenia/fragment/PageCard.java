/*
 * Shows one card JsonNode passed in through the fragment arguments. getInstance wraps the node in
 * JsonNodeDB, onCreate unwraps it, and onCreateView sets the title and hands the node to
 * CardAdapter for an ExpandableListView with every group opened. Arguments outlive recreation, so
 * the card is restored from them after a restart. The wrapper's serialization rebuilds the node
 * from its JSON text.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.R;
import ru.evdenia.adapter.CardAdapter;
import ru.evdenia.db.JsonNodeUtils;
import ru.evdenia.textcontains.TextViewBase;
import ru.evdenia.utils.ToolBox;

/**
 * Details of one fuel card: its sections come from CardAdapter, all expanded.
 */
public class PageCard extends Fragment {

    private static final String KEY_CARD = "card";

    private JsonNode card;

    /**
     * The card is wrapped in JsonNodeDB so it can go into the Bundle as a Serializable.
     */
    public static PageCard getInstance(JsonNode card) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_CARD, new JsonNodeUtils.JsonNodeDB(card));
        PageCard f = new PageCard();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which needs card to be set. A fragment created without
        // getInstance has no arguments and fails here.
        card = ((JsonNodeUtils.JsonNodeDB) getArguments().getSerializable(KEY_CARD)).node;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_card, container, false);
        // Same title rule as the card row of the menu: the product name, else the generic name.
        TextViewBase title = (TextViewBase) root.findViewById(R.id.pcard_title);
        String productName = card.path("productName").asText();
        // asText of a JSON null is the text "null", so a null product name also falls back to the
        // generic title.
        if (ToolBox.isEmpty(productName) || productName.equals("null")) {
            title.setTransliterateText(getString(R.string.fuel_card));
        } else {
            title.setTransliterateText(productName);
        }

        ExpandableListView list = (ExpandableListView) root.findViewById(R.id.pcard_list);
        CardAdapter adapter = new CardAdapter(getActivity(), card);
        list.setAdapter(adapter);
        // Groups are expanded after setAdapter, because expandGroup works on the adapter's groups.
        // The count is taken once, before the loop.
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            list.expandGroup(i);
        }
        return root;
    }
}
