package pl.fenvovex.fhome.radio.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.service.ImageCropService;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import java.io.IOException;
import java.io.InputStream;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.image.SaveFileListener;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.BaseActivity;

/**
 * Shows the chosen picture (extra "ImageCropActivity.image") as it will fill the screen. Save crops
 * its centre twice for the current connection: to this view's aspect for the main screen
 * background and to the drawer header's aspect for the menu picture, then returns RESULT_OK.
 */
public class ImageCropActivity extends BaseActivity {

    private static final String EXTRA_IMAGE = "ImageCropActivity.image";

    /**
     * The drawer's account header is 16:9, the ratio the drawer library gives it.
     */
    private static final float MENU_ASPECT_RATIO = 16f / 9f;

    /**
     * Large photos are sampled down while decoding; ImageService scales the saved files to 1080
     * anyway.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private final String TAG = ImageCropActivity.class.getSimpleName();

    private ImageView mImage;
    private Bitmap mBitmap;
    private boolean mSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_image_crop);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.choose_load_image_title);
            final Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        setResult(RESULT_CANCELED);
        // NavigationUtils leaves the extra out for a null uri, so a missing picture closes the
        // screen.
        Uri uri = getIntent().getParcelableExtra(EXTRA_IMAGE);
        mBitmap = uri != null ? decode(uri) : null;
        if (mBitmap == null) {
            Log.e(TAG, "no image to crop: " + uri);
            Toast.makeText(this, R.string.image_crop_unknown_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mImage = findViewById(R.id.imageCropImage);
        mImage.setImageBitmap(mBitmap);
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= MAX_DECODE_SIZE
                    || options.outHeight / (sampleSize * 2) >= MAX_DECODE_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "can not read image " + uri, e);
            return null;
        }
    }

    /**
     * Cuts the largest centred part of the source with the given width to height ratio.
     */
    private static Bitmap centerCrop(Bitmap source, float aspectRatio) {
        int width = source.getWidth();
        int height = source.getHeight();
        if ((float) width / height > aspectRatio) {
            width = Math.max(1, Math.round(height * aspectRatio));
        } else {
            height = Math.max(1, Math.round(width / aspectRatio));
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
    }

    private void save() {
        final NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection == null || mSaving) {
            return;
        }
        mSaving = true;

        // The picture view fills the screen below the toolbar like the main screen's background.
        float backgroundAspectRatio = mImage.getWidth() > 0 && mImage.getHeight() > 0
                ? (float) mImage.getWidth() / mImage.getHeight()
                : (float) getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().heightPixels;
        Bitmap background = centerCrop(mBitmap, backgroundAspectRatio);
        final Bitmap menu = centerCrop(mBitmap, MENU_ASPECT_RATIO);

        ImageCropService.instance().saveCroppedBackground(connection, background, new SaveFileListener() {
            @Override
            public void onSaved() {
                ImageCropService.instance().saveCroppedMenu(connection, menu, new SaveFileListener() {
                    @Override
                    public void onSaved() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.image_crop_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menuImageCropSave) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
