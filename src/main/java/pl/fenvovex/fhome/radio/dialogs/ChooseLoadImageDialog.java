/*
 * Shows a dialog that offers three sources for an image: camera, gallery or a default background.
 * One click listener serves all three buttons, starts the matching request on the hosting activity
 * and then closes the dialog. The view is inflated in onCreateDialog, where the buttons are looked
 * up before the listener is attached.
 */
package pl.fenvovex.fhome.radio.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.utils.NavigationUtils;

public class ChooseLoadImageDialog extends DialogFragment {

  private Button mBtnCamera;
  private Button mBtnGallery;
  private Button mBtnDefault;

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Dispatches on the clicked view's id. An id that matches none of the three buttons does
      // nothing and leaves the dialog open.
      if (v.getId() == R.id.chooseLoadImageCamera) {
        NavigationUtils.CameraRequest.request(getActivity());
        dismiss();
      } else if (v.getId() == R.id.chooseLoadImageGallery) {
        NavigationUtils.GalleryRequest.request(getActivity());
        dismiss();
      } else if (v.getId() == R.id.chooseLoadImageDefault) {
        // This NavigationUtils lives in a different package from the imported one, so it is named
        // in full.
        pl.fenvovex.fhome.radio.grid.utils.NavigationUtils.ChooseDefaultBackgroundRequested.requestedActivity(getActivity());
        dismiss();
      }
    }
  };

  public static ChooseLoadImageDialog getInstance() {
    // The dialog takes no parameters, so an empty arguments bundle is set.
    Bundle args = new Bundle();
    ChooseLoadImageDialog fragment = new ChooseLoadImageDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_choose_load_image, null);
    initControls(dialogView);
    // Must follow initControls, because confData attaches listeners to the button fields that
    // initControls fills.
    confData();
    builder.setView(dialogView);
    builder.setTitle(R.string.choose_load_image_title);
    return builder.create();
  }

  private void initControls(View dialogView) {
    mBtnCamera = (Button) dialogView.findViewById(R.id.chooseLoadImageCamera);
    mBtnGallery = (Button) dialogView.findViewById(R.id.chooseLoadImageGallery);
    mBtnDefault = (Button) dialogView.findViewById(R.id.chooseLoadImageDefault);
  }

  private void confData() {
    mBtnCamera.setOnClickListener(onClickListener);
    mBtnGallery.setOnClickListener(onClickListener);
    mBtnDefault.setOnClickListener(onClickListener);
  }
}
