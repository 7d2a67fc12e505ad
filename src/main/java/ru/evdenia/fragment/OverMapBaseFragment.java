package ru.evdenia.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import ru.evdenia.R;
import ru.evdenia.activity.MainActivity;

/**
 * Here initialize buttons, which placed on google map:
 *     Zoom-in, Zoom-out, traffic, compas, hold user position
 * And call some MainActivity methods
 *
 */
public abstract class OverMapBaseFragment extends Fragment implements OnBackPressHandle,
        MainActivity.OnHoldOffUserPositionListener {
    /**
     * Views are held only between the init* calls and onDestroyView; the getters return null
     * before init and after destroy.
     */
    private ImageButton traffic;
    private ImageButton compas;
    private ImageButton holdUserPosition;
    private ImageButton zoomInBtn;
    private ImageButton zoomOutBtn;
    private TextView increaseMessage;

    /**
     * set increaseMessage
     * @param root - view
     */
    public void initMessages(View root) {
        increaseMessage = (TextView) root.findViewById(R.id.increaseMessage);
    }

    /**
     * set zoomInBtn, and set onClick listener
     * @param root - view
     */
    public void initZoomInBtn(View root) {
        zoomInBtn = (ImageButton) root.findViewById(R.id.btn_zoomIn);
        zoomInBtn.setOnClickListener(mapBtnListener);
    }

    /**
     * set zoomOutBtn, and set onClick listener
     * @param root - view
     */
    public void initZoomOutBtn(View root) {
        zoomOutBtn = (ImageButton) root.findViewById(R.id.btn_zoomOut);
        zoomOutBtn.setOnClickListener(mapBtnListener);
    }

    /**
     * set trafic, and set state
     * @param root - view
     */
    public void initTrafficBtn(View root) {
        traffic = (ImageButton) root.findViewById(R.id.btn_traffic);
        // The selected state mirrors the activity's current setting, so this must run while
        // attached to MainActivity.
        traffic.setSelected(isTrafficEnabled());
        traffic.setOnClickListener(mapBtnListener);
    }

    /**
     * set compas, and set state
     * @param root - view
     */
    public void initCompasBtn(View root) {
        compas = (ImageButton) root.findViewById(R.id.btn_compas);
        compas.setSelected(isCompasEnabled());
        compas.setOnClickListener(mapBtnListener);
    }

    /**
     * set holdUserPosition, and set state
     * @param root - view
     */
    public void initHoldUserPositionBtn(View root) {
        // The button's presence decides whether onResume registers this fragment as the hold-off
        // listener.
        holdUserPosition = (ImageButton) root.findViewById(R.id.btn_hold_user_position);
        holdUserPosition.setSelected(isHoldUserPosition());
        holdUserPosition.setOnClickListener(mapBtnListener);
    }

    /**
     * Set(release) OnHoldOffUserPosition listener on resume(pause) the fragment
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered only when the hold button exists, because onHoldOffUserPosition uses the
        // button without a null check.
        if(holdUserPosition != null) {
            setOnHoldOffUserPositionListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so the activity never calls back into a fragment whose view
        // may be gone.
        if(holdUserPosition != null) {
            setOnHoldOffUserPositionListener(null);
        }
    }

    /**
     * Release resurse on destroy view
     */
    @Override
    public void onDestroyView() {
        // Clearing the references lets the destroyed view hierarchy be collected while the
        // fragment instance lives on.
        traffic = null;
        compas = null;
        holdUserPosition = null;
        zoomInBtn = null;
        zoomOutBtn = null;
        increaseMessage = null;
        super.onDestroyView();
    }

    /**
     * Deselect the hold user position button
     */
    @Override
    public void onHoldOffUserPosition() {
        // Reached only while registered in onResume, when holdUserPosition is non-null.
        holdUserPosition.setSelected(false);
    }

    /**
     * @return increaseMessage
     */
    public View getIncreaseMessage() {
        return increaseMessage;
    }

    /**
     * @return zoomInBtn
     */
    public View getZoomInBtn() {
        return zoomInBtn;
    }

    /**
     * @return zoomOutBtn
     */
    public View getZoomOutBtn() {
        return zoomOutBtn;
    }

    /**
     * @return trafficBtn
     */
    public View getTrafficBtn() {
        return traffic;
    }

    /**
     * @return compasBtn
     */
    public View getCompasBtn() {
        return compas;
    }

    /**
     * @return holdUserPositionBtn
     */
    public View getHoldUserPositionBtn() {
        return holdUserPosition;
    }

    /**
     * Map buttons click procesing
     */
    private View.OnClickListener mapBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All map buttons share this listener, so dispatch goes by view id.
            switch (v.getId()) {
                case R.id.btn_zoomIn:
                    zoomIn();
                    break;
                case R.id.btn_zoomOut:
                    zoomOut();
                    break;
                case R.id.btn_traffic:
                    // Toggle: the new state is the inverse of the button's selection; the activity
                    // is switched first, then the button shows the new state.
                    final boolean traficState = !traffic.isSelected();
                    onOffTraffic(traficState);
                    traffic.setSelected(traficState);
                    break;
                case R.id.btn_compas:
                    final boolean compasState = !compas.isSelected();
                    onOffCompas(compasState);
                    compas.setSelected(compasState);
                    break;
                case R.id.btn_hold_user_position:
                    // Holding is only switched on here; it is switched off through
                    // onHoldOffUserPosition.
                    holdUserPosition();
                    holdUserPosition.setSelected(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * @return MainActivity map
     */
    protected GoogleMap getMap() {
        // Every helper casts getActivity() to MainActivity, so the host must be MainActivity and
        // the fragment attached; otherwise the cast throws ClassCastException or the call throws
        // NullPointerException.
        return ((MainActivity) getActivity()).getMap();
    }

    /**
     * Clear all markers
     */
    protected void clearMarkers() {
        ((MainActivity) getActivity()).clearMarkers();
    }

    /**
     * Call addMarker in MainActivity
     */
    protected void addMarker(Marker marker, JsonNode brandData) {
        ((MainActivity) getActivity()).addMarker(marker, brandData);
    }

    /**
     * Call addPetrol in MainActivity
     */
    protected void addPetrol(JsonNode petrol, boolean readOnly) {
        ((MainActivity)getActivity()).addPetrol(petrol, readOnly);
    }

    /**
     * Call showInfoPage in MainActivity
     */
    protected void showInfoPage(JsonNode petrol, boolean readOnly) {
        ((MainActivity)getActivity()).showInfoPage(petrol, readOnly);
    }

    /**
     * Call addMarkerAB in MainActivity
     */
    protected void addMarkerAB(boolean start, LatLng latLng, String address) {
        ((MainActivity)getActivity()).addMarkerAB(start, latLng, address);
    }

    /**
     * Call addFragmentWithHideMain in MainActivity
     */
    protected void addFragmentWithHideMain(Fragment f) {
        ((MainActivity)getActivity()).addFragmentWithHideMain(f);
    }

    /**
     * Call addFragmentWithRemoveMain in MainActivity
     */
    protected void addFragmentWithRemoveMain(Fragment f) {
        ((MainActivity) getActivity()).addFragmentWithRemoveMain(f);
    }

    /**
     * Call setOnMarkerClickListener in MainActivity
     */
    protected void setOnMarkerClickListener(MainActivity.OnMarkerClickListener listener) {
        ((MainActivity)getActivity()).setOnMarkerClickListener(listener);
    }

    /**
     * Call onOffTraffic in MainActivity
     */
    private void onOffTraffic(boolean state) {
        ((MainActivity)getActivity()).onOffTraffic(state);
    }

    /**
     * Call isTrafficEnabled in MainActivity
     */
    private boolean isTrafficEnabled() {
        return ((MainActivity)getActivity()).isTrafficEnabled();
    }

    /**
     * Call zoomIn in MainActivity
     */
    private void zoomIn() {
        ((MainActivity)getActivity()).zoomIn();
    }

    /**
     * Call zoomOut in MainActivity
     */
    private void zoomOut() {
        ((MainActivity)getActivity()).zoomOut();
    }

    /**
     * Call onOffCompas in MainActivity
     */
    private void onOffCompas(boolean state) {
        ((MainActivity) getActivity()).onOffCompas(state);
    }

    /**
     * Call isCompasEnabled in MainActivity
     */
    private boolean isCompasEnabled() {
        return ((MainActivity) getActivity()).isCompasEnabled();
    }

    /**
     * Call holdUserPosition in MainActivity
     */
    private void holdUserPosition() {
        ((MainActivity) getActivity()).holdUserPosition();
    }

    /**
     * Call isHoldUserPosition in MainActivity
     */
    private boolean isHoldUserPosition() {
        return ((MainActivity) getActivity()).isHoldUserPosition();
    }

    /**
     * Call setOnHoldOffUserPositionListener in MainActivity
     */
    private void setOnHoldOffUserPositionListener(MainActivity.OnHoldOffUserPositionListener listener) {
        ((MainActivity) getActivity()).setOnHoldOffUserPositionListener(listener);
    }

    /**
     * Back press is not handled here by default
     */
    public boolean onBackPressed() {
        // Default: the back press is left to the activity.
        return false;
    }
}
