/*
 * Shows one coupon's barcode page. getInstance stores the coupon id in the arguments, and onCreate
 * uses it to load the coupon from the database. Coupon.parseBody splits the coupon body into
 * fields: index 0 fills the barcode and its text, index 2 the limit, and index 3 the end date. The
 * time label shows either an expired message or a period running from the receive time to that end
 * date.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.evdenia.R;
import ru.evdenia.bean.Coupon;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.utils.Formatters;
import ru.evdenia.utils.ToolBox;
import ru.evdenia.view.BarCodeView;

public class PageBarCode extends Fragment {
	public static final String KEY_ID = "id";

	public static PageBarCode getInstance(int couponId) {
		PageBarCode f = new PageBarCode();
		Bundle args = new Bundle();
		// The id goes into the arguments bundle rather than a field, so a fragment recreated by
		// the system can still look up its coupon in onCreate.
		args.putInt(KEY_ID, couponId);
		f.setArguments(args);
		return f;
	}

	private Coupon coupon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = getArguments().getInt(KEY_ID);
		// This may return null; onCreateView then leaves every view with its layout defaults.
		coupon = DatabaseManager.INSTANCE.getForId(id, Coupon.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_coupon, container, false);
		BarCodeView barcode = (BarCodeView) root.findViewById(R.id.pc_barcode_view);
		TextView barcodeText = (TextView) root.findViewById(R.id.pc_barcode_text);
		TextView limit = (TextView) root.findViewById(R.id.pc_limit);
		TextView time = (TextView) root.findViewById(R.id.pc_time);

		if (coupon != null) {
			String[] data = Coupon.parseBody(coupon.getBody());
			// If the body cannot be parsed, all four views keep their layout defaults.
			if (data != null) {
				// The barcode gets the code with all whitespace removed, for example "12 34 56"
				// becomes "123456", while the text line below keeps the original spacing.
				barcode.setCode(data[0].replaceAll("\\s", ""));
				barcodeText.setText(data[0]);
				limit.setText(data[2]);

				long timeLimit = Formatters.parseDate(data[3], 5);
				long currentTime = ToolBox.getTimeMillisGMT4();
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A limit parsed as T counts as
				// expired only once the current time is past T + 86,400,000.
				if (timeLimit + 24 * 60 * 60 * 1000l < currentTime) {
					time.setText(R.string.time_out);
				} else {
					// Builds "<from> <receive date> <to> <limit date>" using localized words.
					time.setText(getString(R.string.from) + " " + Formatters.formatDate(coupon.getReceiveTime(), 0) + " " + getString(R.string.to2) + " " + Formatters.formatDate(timeLimit, 0));
				}
			}
		}

		return root;
	}
}
