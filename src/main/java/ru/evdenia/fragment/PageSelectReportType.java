/*
 * Offers five report categories and hands the choice to the report-sending page. A new one is
 * created with the category, or an already open page tagged "send_report" only gets its type
 * changed, and in both cases this chooser removes itself. Back presses are routed through the
 * block view's click.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.evdenia.R;

/**
 * Выбор варианта отчёта.
 * 
 */
public class PageSelectReportType extends Fragment implements View.OnClickListener, OnBackPressHandle {

	public static PageSelectReportType getInstance() {
		return new PageSelectReportType();
	}

	/**
	 * Covering view whose clicks, like back presses, go through onClick.
	 */
	private View blockView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_report_select_type, container, false);
		RelativeLayout incorrectAddress = (RelativeLayout) root.findViewById(R.id.incorrect_adr);
		incorrectAddress.setOnClickListener(this);
		RelativeLayout incorrectCard = (RelativeLayout) root.findViewById(R.id.incorrect_card);
		incorrectCard.setOnClickListener(this);
		RelativeLayout incorrectCoord = (RelativeLayout) root.findViewById(R.id.incorrect_coord);
		incorrectCoord.setOnClickListener(this);
		RelativeLayout incorrectOther = (RelativeLayout) root.findViewById(R.id.incorrect_other);
		incorrectOther.setOnClickListener(this);
		RelativeLayout incorrectService = (RelativeLayout) root.findViewById(R.id.incorrect_service);
		incorrectService.setOnClickListener(this);
		blockView = root.findViewById(R.id.block_view);
		blockView.setOnClickListener(this);
		return root;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true so the back press is consumed here.
		blockView.performClick();
		return true;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		// The stored type is the clicked row's id; the block view matches no case, so its bundle
		// has no type.
		switch (v.getId()) {
		case R.id.incorrect_coord:
			bundle.putInt("type", R.id.incorrect_coord);
			break;
		case R.id.incorrect_adr:
			bundle.putInt("type", R.id.incorrect_adr);
			break;
		case R.id.incorrect_card:
			bundle.putInt("type", R.id.incorrect_card);
			break;
		case R.id.incorrect_service:
			bundle.putInt("type", R.id.incorrect_service);
			break;
		case R.id.incorrect_other:
			bundle.putInt("type", R.id.incorrect_other);
			break;
		}

		PageSendReport sendReport = (PageSendReport) getFragmentManager().findFragmentByTag("send_report");
		if (sendReport == null) {
			// getArguments() must be non-null here; the station bean is passed on when present.
			if (getArguments().containsKey("AZSBean")) {
				bundle.putSerializable("AZSBean", getArguments().getSerializable("AZSBean"));
			}
			sendReport = PageSendReport.getInstance();
			sendReport.setArguments(bundle);
			getFragmentManager().beginTransaction().remove(this)
					.add(R.id.pm_main_frame, sendReport, "send_report").addToBackStack(null).commit();
		}
		else {
			// The existing report page receives the clicked view's id, including the block view's
			// id.
			sendReport.setType(v.getId());
			getFragmentManager().beginTransaction().remove(this).commit();
		}

	}
}
