/*
 * Renders one pairing step as a list screen. Fields before the step's select field become views in
 * a header above the list, and fields after it go in a footer below. The select field's items
 * become the list rows. Each field's answer is kept in mResults at the same index as the field in
 * mStep.fields. Buttons, bar buttons, a scanned QR code or a row click hand mResults to the
 * subclass's sendResults. refresh swaps in another step by clearing the header, footer and answers
 * and rebuilding them, and a camera permission grant triggers it so the scanner can be rebuilt.
 */
package fr.evlevel.android.compagnon.automation;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.HomePairingStep;

import java.util.ArrayList;
import java.util.List;

import net.glxn.qrgen.android.QRCode;

public abstract class HomePairingStepFragment extends AbstractItemListFragment<HomePairingStep.Field.SelectItem> {

    /**
     * The step now shown; refresh replaces it.
     */
    public HomePairingStep mStep;
    public LinearLayout mHeader;
    public LinearLayout mFooter;
    /**
     * Holds one answer per field, in field order: null for display-only fields, Boolean for
     * buttons and checkboxes, String for inputs and scanned codes, and the chosen item id for the
     * select field.
     */
    public ArrayList<Object> mResults;
    /**
     * Position of the select field in mStep.fields. It is only written when a step has a select
     * field; with several, the last one wins.
     */
    public int mSelectIndex;
    /**
     * Null unless the current step has a qrcode field. It is paused and resumed with the fragment
     * and by refresh.
     */
    public DecoratedBarcodeView mBarcodeView;
    /**
     * Found or created on the first setImage call with an icon, then reused by later steps.
     */
    public ImageView mPictureView;

    public static class Adapter extends ArrayAdapter<HomePairingStep.Field.SelectItem> {
        public Adapter(@NonNull Context context, @NonNull List<HomePairingStep.Field.SelectItem> items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public boolean isEnabled(int position) {
            // A row whose item id is null is disabled, so the list ignores taps on it and
            // onListItemClick never sees it.
            return getItem(position).id != null;
        }
    }

    @Override
    public boolean displayGridForLandscape() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a "pairingStep" parcelable, otherwise mStep is null and the
        // next line throws.
        mStep = getArguments().getParcelable("pairingStep");
        mResults = new ArrayList<>(mStep.fields.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_pairing_step, container, false);
    }

    @Override
    public void configureView(View rootView, Bundle savedInstanceState) {
        ListView list = (ListView) getListView();
        // setImage runs before the field header is added, so a picture header it creates sits
        // above the fields.
        setImage();
        mHeader = new LinearLayout(getActivity());
        mHeader.setOrientation(LinearLayout.VERTICAL);
        // Headers and footers are added as non-selectable, but they still count in click
        // positions, which onListItemClick corrects for.
        list.addHeaderView(mHeader, null, false);
        mFooter = new LinearLayout(getActivity());
        mFooter.setOrientation(LinearLayout.VERTICAL);
        list.addFooterView(mFooter, null, false);
        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);
        // Runs last because it fills mHeader and mFooter, which must exist by now.
        populateFields(rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while the fragment is not in front, and onResume starts it again.
        if (mBarcodeView != null) {
            mBarcodeView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBarcodeView != null) {
            mBarcodeView.resume();
        }
    }

    @Override
    public void setItems(ArrayList<HomePairingStep.Field.SelectItem> items) {
        super.setItems(items);
        ListView list = (ListView) getListView();
        // The divider under the header is shown only when there is at least one row.
        list.setHeaderDividersEnabled(items != null && items.size() > 0);
    }

    public final void setImage() {
        // With an empty or null icon URL nothing changes, so a picture from an earlier step stays
        // on screen.
        if (!TextUtils.isEmpty(mStep.iconUrl)) {
            if (mPictureView == null) {
                mPictureView = getView().findViewById(R.id.picture);
                // the layout may have no picture header, if so add one to the list
                if (mPictureView == null) {
                    View header = View.inflate(getContext(), R.layout.home_pairing_step_header, null);
                    mPictureView = header.findViewById(R.id.picture);
                    ListView list = (ListView) getListView();
                    list.addHeaderView(header, null, false);
                }
            }
            Utils.loadImage(getActivity().getApplicationContext(), mStep.iconUrl, mPictureView);
        }
    }

    /**
     * Adds exactly one mResults entry per field, in order. hasSelect decides header or footer for
     * most widgets, so fields after the first select field land below the rows.
     */
    public final void populateFields(View rootView) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // hide bar buttons
        View bar = rootView.findViewById(R.id.bar);
        // Both bar buttons start hidden; only bar_button fields of this step make them visible
        // again.
        bar.setVisibility(View.GONE);
        View button = rootView.findViewById(R.id.left_button);
        button.setVisibility(View.GONE);
        button = rootView.findViewById(R.id.right_button);
        button.setVisibility(View.GONE);

        boolean hasSelect = false;
        for (final HomePairingStep.Field field: mStep.fields) {
            switch (field.widget) {
                case label: {
                    View item = inflater.inflate(R.layout.home_pairing_field_text, getListView(), false);
                    TextView labelView = item.findViewById(R.id.label);
                    labelView.setText(field.text);
                    if (hasSelect) {
                        mFooter.addView(item);
                    } else {
                        mHeader.addView(item);
                    }
                    mResults.add(null);
                    break;
                }

                case button: {
                    View item = inflater.inflate(R.layout.home_pairing_field_button, getListView(), false);
                    Button buttonView = item.findViewById(R.id.button);
                    buttonView.setText(field.text);
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The field's index is looked up at click time, when mResults is
                            // already full, so set() replaces its slot.
                            mResults.set(mStep.fields.indexOf(field), Boolean.TRUE);
                            sendResults(mResults);
                        }
                    });
                    if (hasSelect) {
                        mFooter.addView(item);
                    } else {
                        mHeader.addView(item);
                    }
                    mResults.add(Boolean.FALSE);
                    break;
                }

                case progress: {
                    View item = inflater.inflate(R.layout.home_pairing_field_progress, getListView(), false);
                    ProgressBar progressView = item.findViewById(R.id.pairing_progress);
                    progressView.setMax(100);
                    try {
                        // The text is read as a percentage on a 0..100 bar, so "42" shows 42. Null
                        // or non-numeric text throws NumberFormatException and the bar shows 0.
                        progressView.setProgress(Integer.parseInt(field.text));
                    } catch (NumberFormatException ignored) {
                        progressView.setProgress(0);
                    }
                    if (hasSelect) {
                        mFooter.addView(item);
                    } else {
                        mHeader.addView(item);
                    }
                    mResults.add(null);
                    break;
                }

                case input: {
                    View item = inflater.inflate(R.layout.home_pairing_field_input, getListView(), false);
                    EditText inputView = item.findViewById(R.id.input);
                    inputView.setHint(field.text);
                    inputView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Each edit overwrites the slot with the full current text.
                            mResults.set(mStep.fields.indexOf(field), editable.toString());
                        }
                    });
                    if (hasSelect) {
                        mFooter.addView(item);
                    } else {
                        mHeader.addView(item);
                    }
                    // Starts as an empty string, so an untouched input is sent as "".
                    mResults.add("");
                    break;
                }

                case checkbox: {
                    View item = inflater.inflate(R.layout.home_pairing_field_checkbox, getListView(), false);
                    CheckBox checkboxView = item.findViewById(R.id.checkbox);
                    checkboxView.setText(field.text);
                    checkboxView.setOnCheckedChangeListener((compoundButton, isChecked) -> mResults.set(mStep.fields.indexOf(field), isChecked));
                    if (hasSelect) {
                        mFooter.addView(item);
                    } else {
                        mHeader.addView(item);
                    }
                    // An untouched checkbox is sent as false.
                    mResults.add(Boolean.FALSE);
                    break;
                }

                case select: {
                    // The select field's items are copied into the list rows.
                    setItems(new ArrayList<>(field.items));
                    mSelectIndex = mStep.fields.indexOf(field);
                    // Filled by onListItemClick with the id of the tapped item.
                    mResults.add(null);
                    hasSelect = true;
                    break;
                }

                case qrcode: {
                    // The scanner is built even without permission. Request code 9 is matched in
                    // onRequestPermissionsResult, whose refresh rebuilds the fields once access is
                    // granted.
                    if (!checkCameraPermission()) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.permissions_camera_information)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // The request is made only after the explanation
                                            // dialog is dismissed.
                                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
                        }
                    }
                    View item = inflater.inflate(R.layout.home_pairing_field_qrcode, getListView(), false);
                    mBarcodeView = item.findViewById(R.id.qrcode_reader);
                    mBarcodeView.decodeContinuous(new BarcodeCallback() {
                        @Override
                        public void barcodeResult(BarcodeResult result) {
                            // Pausing first keeps later decodes of the same code from sending the
                            // results again.
                            mBarcodeView.pause();
                            // The scanned text is sent as Base64 of its bytes with no line breaks,
                            // in the platform's default charset.
                            String encodedData = Base64.encodeToString(result.getText().getBytes(), Base64.NO_WRAP);
                            mResults.set(mStep.fields.indexOf(field), encodedData);
                            sendResults(mResults);
                        }

                        @Override
                        public void possibleResultPoints(List<ResultPoint> list) {
                            return;
                        }
                    });
                    // Unlike the other widgets, the scanner always goes in the header, even after
                    // a select field.
                    mHeader.addView(item);
                    mResults.add(null);
                    break;
                }

                case display_qrcode: {
                    View item = inflater.inflate(R.layout.home_pairing_field_display_qrcode, getListView(), false);
                    ImageView qrCodeImage = item.findViewById(R.id.qrcode_image);
                    // The field text is drawn as a 900x900 pixel QR code bitmap.
                    qrCodeImage.setImageBitmap(QRCode.from(field.text).withSize(900, 900).bitmap());
                    if (hasSelect) {
                        mFooter.addView(item);
                    } else {
                        mHeader.addView(item);
                    }
                    mResults.add(null);
                    break;
                }

                // Bar buttons live in the root layout's bar, not in the list, and answer true when
                // tapped, like list buttons.
                case bar_button_left: {
                    bar = rootView.findViewById(R.id.bar);
                    bar.setVisibility(View.VISIBLE);
                    button = rootView.findViewById(R.id.left_button);
                    button.setVisibility(View.VISIBLE);
                    ((TextView)button).setText(field.text);
                    button.setOnClickListener(view -> {
                        mResults.set(mStep.fields.indexOf(field), Boolean.TRUE);
                        sendResults(mResults);
                    });
                    mResults.add(Boolean.FALSE);
                    break;
                }

                case bar_button_right: {
                    bar = rootView.findViewById(R.id.bar);
                    bar.setVisibility(View.VISIBLE);
                    button = rootView.findViewById(R.id.right_button);
                    button.setVisibility(View.VISIBLE);
                    ((TextView)button).setText(field.text);
                    button.setOnClickListener(view -> {
                        mResults.set(mStep.fields.indexOf(field), Boolean.TRUE);
                        sendResults(mResults);
                    });
                    mResults.add(Boolean.FALSE);
                    break;
                }

                default:
                    // Other widget kinds get their answer from the subclass, null unless it
                    // overrides onConfigureField.
                    mResults.add(onConfigureField(field));
                    break;
            }

        }
        // Without a select field the list gets one dummy item: ListView shows header and footer
        // views only once an adapter is set, and a step shown by refresh() must not keep the
        // previous step's items.
        if (!hasSelect) {
            // there's no item in the list, init it with a dummy element
            HomePairingStep.Field.SelectItem item = new HomePairingStep.Field.SelectItem();
            item.label = "";
            ArrayList<HomePairingStep.Field.SelectItem> items = new ArrayList<>();
            items.add(item);
            setItems(items);
        }
    }

    public final boolean checkCameraPermission() {
        // Before API 23 permissions are granted at install, so the check is skipped there.
        return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9:
                // Only one permission is asked for, so the first result decides. A denial leaves
                // the scanner as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refresh(mStep);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void refresh(HomePairingStep step) {
        mStep = step;
        setImage();
        // The scanner leaves with the header, so it lets the camera go first. A qrcode field of
        // the new step sets mBarcodeView again, and its scanner starts at once while resumed.
        if (mBarcodeView != null) {
            mBarcodeView.pause();
            mBarcodeView = null;
        }
        mHeader.removeAllViews();
        mFooter.removeAllViews();
        mResults.clear();
        // mResults was cleared, so populateFields rebuilds it from index 0 in step with the new
        // fields.
        populateFields(getView());
        if (mBarcodeView != null && isResumed()) {
            mBarcodeView.resume();
        }
    }

    /**
     * Receives mResults itself, one entry per field in field order.
     */
    public abstract void sendResults(List<Object> answers);

    /**
     * The default gives null answers for widgets not handled by populateFields.
     */
    public Object onConfigureField(HomePairingStep.Field field) { return null; }

    @Override
    public ListAdapter createListAdapter(ArrayList<HomePairingStep.Field.SelectItem> items) {
        return new Adapter(getActivity(), items);
    }

    @Override
    public void onListItemClick(AbsListView absListView, View view, int position, long id) {
        ListView listView = (ListView) absListView;
        // List positions count header views. With a picture header and a field header, position 3
        // maps to mItems index 1.
        position -= listView.getHeaderViewsCount();
        mResults.set(mSelectIndex, mItems.get(position).id);
        sendResults(mResults);
    }
}
