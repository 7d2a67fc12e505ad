/*
 * Lists coupons or transactions from a JSON node passed in the arguments. type, a MenuAdapter row
 * constant, picks both the title and what a tap does. The data travels in the Bundle wrapped in
 * JsonNodeDB. The adapter is built once in onCreate and attached to the list each time the view is
 * created. Tapping a coupon replaces this fragment with PageBarCode for that coupon, while tapping
 * a transaction does nothing.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.R;
import ru.evdenia.adapter.MenuAdapter;
import ru.evdenia.adapter.TransactionsCouponsListAdapter;
import ru.evdenia.db.JsonNodeUtils;

public class TransactionsCouponsListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "TransactionCouponsListFragment";
    public static final String KEY_DATA = "data";
    public static final String KEY_TYPE = "type";

    /**
     * The JsonNodeDB wrapper is what lets the JSON node be stored in the Bundle as a Serializable.
     */
    public static TransactionsCouponsListFragment getInstance(JsonNode data, int type) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, new JsonNodeUtils.JsonNodeDB(data));
        args.putInt(KEY_TYPE, type);
        TransactionsCouponsListFragment f = new TransactionsCouponsListFragment();
        f.setArguments(args);
        return f;
    }

    private TransactionsCouponsListAdapter mAdapter;
    private FrameLayout progressBar;
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        JsonNode data = ((JsonNodeUtils.JsonNodeDB) args.getSerializable(KEY_DATA)).node;
        type = args.getInt(KEY_TYPE);
        // Built in onCreate rather than with the view, so the same adapter and data survive when
        // the view is recreated.
        mAdapter = new TransactionsCouponsListAdapter(getActivity(), data, type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_transaction_coupons_list, container, false);
        ListView list = (ListView) root.findViewById(R.id.ptcl_list);
        TextView title = (TextView) root.findViewById(R.id.ptcl_title);
        progressBar = (FrameLayout) root.findViewById(R.id.ptcl_content_progressbar);

        // For any other type no title is set, and the title shown is whatever the layout provides.
        switch (type) {
            case MenuAdapter.ROW_MENU_COUPONS:
                title.setText(R.string.coupons);
                break;
            case MenuAdapter.ROW_MENU_TRANSACTION:
                title.setText(R.string.transactions);
                break;
        }

        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (type) {
            case MenuAdapter.ROW_MENU_COUPONS:
                // PageBarCode takes this fragment's place in pm_main_frame and adds a back-stack
                // entry, so going back shows the list again.
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .add(R.id.pm_main_frame, PageBarCode.getInstance(mAdapter.getCouponId(position)))
                        .addToBackStack(null)
                        .commit();
                break;
            case MenuAdapter.ROW_MENU_TRANSACTION:
                break;
        }
    }

    /**
     * Returns null until onCreateView has run.
     */
    public FrameLayout getProgressBar() {
        return progressBar;
    }
}
